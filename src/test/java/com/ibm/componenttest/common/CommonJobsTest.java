package com.ibm.componenttest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.topology.helper.Topology;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.Manifest;

import junit.framework.AssertionFailedError;

import org.junit.After;
import org.junit.Test;

/**
 * Result logs, application manifests and test URLs. Runs in target/, where the files are written.
 */
public class CommonJobsTest {

    @After
    public void clearSettings() {
        System.clearProperty("topology.host");
        System.clearProperty("topology.wcPort");
    }

    private static File write(String name, String text) throws Exception {
        File file = new File(name);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void resultLogRecordsAreReadWithTheirMessages() throws Exception {
        File log = write("results.log", "noise\n>>>>\nbundle_ok:PASS\n<<<<\n>>>>\nbundle_bad:FAIL:expected: 1\nbut: 2\n<<<<\n");
        ComponentTest.readResultLog(log);

        assertTrue(ComponentTest.getResult("bundle", "ok").hasPassed());
        Record bad = ComponentTest.getResult("bundle", "bad");
        assertEquals(Record.Result.FAIL, bad.getResult());
        assertEquals("expected: 1\nbut: 2\n", bad.getMsg());
        try {
            ComponentTest.getResult("bundle", "missing");
            fail("a missing key gave a result");
        } catch (ResultNotFoundException expected) {
        }
    }

    @Test
    public void brokenResultRecordsFail() throws Exception {
        for (String broken : new String[] {">>>>\nno result\n", ">>>>\nbundle_t:ERROR:message never closed\n"}) {
            try {
                ComponentTest.readResultLog(write("broken.log", broken));
                fail("read a broken record: " + broken);
            } catch (AssertionFailedError expected) {
            }
        }
    }

    @Test
    public void manifestIsReadChangedAndReadBack() throws Exception {
        write("testarea/applications/aries/app/META-INF/APPLICATION.MF", "Manifest-Version: 1.0\nApplication-SymbolicName: app\n");
        Manifest manifest = AriesTools.getApplicationManifest("app");
        assertEquals("app", manifest.getMainAttributes().getValue("Application-SymbolicName"));

        manifest.getMainAttributes().putValue("Application-Version", "2.0");
        AriesTools.updateApplicationManifest("app", manifest);
        assertEquals("2.0", AriesTools.getApplicationManifest("app").getMainAttributes().getValue("Application-Version"));
    }

    @Test(expected = RuntimeException.class)
    public void missingManifestThrows() {
        AriesTools.getApplicationManifest("no-such-application");
    }

    @Test
    public void urlIsBuiltFromHostPortAndPath() {
        System.setProperty("topology.host", "server.test");
        System.setProperty("topology.wcPort", "9081");
        assertEquals("http://server.test:9081/app/page.html", BVTUtils.getUrlForPath("///app/page.html", new Topology()));

        System.setProperty("topology.wcPort", "not a port");
        try {
            BVTUtils.getUrlForPath("app", new Topology());
            fail("a bad port gave a URL");
        } catch (RuntimeException expected) {
        }
    }
}
