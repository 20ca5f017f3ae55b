package com.ibm.componenttest.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.topology.helper.Topology;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Auditing through the stand-in Topology, read back with wsadmin list and show commands.
 */
public class AuditJobsTest {

    @After
    public void clearSettings() {
        System.clearProperty("topology.zos");
        System.clearProperty("topology.logRoot");
    }

    private static String ref(String listing, String refName) {
        Matcher m = Pattern.compile("\\[" + refName + " ([^\\]]*)\\]").matcher(listing);
        assertTrue(listing, m.find());
        return m.group(1);
    }

    @Test
    public void enableAuditingConfiguresSavesAndReusesNotification() throws Exception {
        Topology topology = new Topology();
        AuditTestHelper helper = new AuditTestHelper(topology);
        helper.enableAuditing();
        topology.restart();

        String filter = ref(topology.executeWsadminCommand("AdminTask.listAuditFilters()"), "auditFilterRef");
        assertTrue(topology.executeWsadminCommand("AdminTask.showAuditFilter('-filterRef " + filter + "')").contains(",SECURITY_AUTHN]"));
        String emitter = topology.executeWsadminCommand("AdminTask.listAuditEmitters()");
        assertTrue(emitter, emitter.contains("[auditFilters " + filter + "]"));
        String factory = topology.executeWsadminCommand("AdminTask.listAuditEventFactories()");
        assertTrue(factory, factory.contains("[provider " + ref(emitter, "emitterRef") + "] [auditFilters " + filter + "]"));
        String notifications = topology.executeWsadminCommand("AdminTask.listAuditNotifications()");
        String notification = ref(notifications, "notificationRef");
        String monitors = topology.executeWsadminCommand("AdminTask.listAuditNotificationMonitors()");
        assertTrue(monitors, monitors.contains("[notificationRef " + notification + "] [enable true]"));
        String policy = topology.executeWsadminCommand("AdminTask.showAuditPolicy()");
        assertTrue(policy, policy.contains("[auditEnabled true]") && policy.contains("[auditorId admin]"));
        assertTrue(topology.executeWsadminCommand("AdminTask.showGlobalSecurity()").contains("[enabled true]"));

        topology.executeWsadminCommand("AdminTask.modifyAuditNotificationMonitor('[-monitorRef " + ref(monitors, "monitorRef") + " -enable false ]')");
        helper.enableAuditing();
        assertEquals(notifications, topology.executeWsadminCommand("AdminTask.listAuditNotifications()"));
        monitors = topology.executeWsadminCommand("AdminTask.listAuditNotificationMonitors()");
        assertFalse(monitors, monitors.contains("\n"));
        assertTrue(monitors, monitors.contains("[enable true]"));
    }

    @Test
    public void zosSwitchesSecurityThroughWsadmin() throws Exception {
        System.setProperty("topology.zos", "true");
        Topology topology = new Topology();
        AuditTestHelper helper = new AuditTestHelper(topology);
        helper.enableAuditing();
        assertTrue(topology.executeWsadminCommand("AdminTask.showGlobalSecurity()").contains("[enabled true]"));
        helper.disableAuditing();
        assertTrue(topology.executeWsadminCommand("AdminTask.showGlobalSecurity()").contains("[enabled false]"));
    }

    @Test(expected = AssertionError.class)
    public void secondEmitterFailsEnabling() throws Exception {
        Topology topology = new Topology();
        topology.executeWsadminCommand("AdminTask.createAuditEmitter('[-className second ]')", true);
        new AuditTestHelper(topology).enableAuditing();
    }

    @Test
    public void disableAuditingTurnsPolicyFilterAndSecurityOff() throws Exception {
        Topology topology = new Topology();
        AuditTestHelper helper = new AuditTestHelper(topology);
        helper.enableAuditing();
        helper.disableAuditing();
        topology.restart();

        assertTrue(topology.executeWsadminCommand("AdminTask.showAuditPolicy()").contains("[auditEnabled false]"));
        assertEquals("", topology.executeWsadminCommand("AdminTask.listAuditFilters()"));
        assertTrue(topology.executeWsadminCommand("AdminTask.showGlobalSecurity()").contains("[enabled false]"));
    }

    private static String record(int seq, String type, String creationTime) {
        return "Seq = " + seq + " | Event Type = " + type + " | Outcome = SUCCESS | ProgName = prog" + seq + " | Action = act" + seq
               + " | ResourceName = res" + seq + " | CreationTime = " + creationTime + " |\n";
    }

    private static Path logFolder() throws Exception {
        Path logs = Files.createTempDirectory(Paths.get(""), "logs");
        System.setProperty("topology.logRoot", logs.toString());
        return logs;
    }

    @Test
    public void auditLogGivesNewEventsOfOneTypeInSequenceOrder() throws Exception {
        Path audit = logFolder().resolve("BinaryAudit_server1.log");
        Files.write(audit, (record(2, "SECURITY_AUTHN", "null") + record(1, "SECURITY_AUTHN", "2026-12-17") + record(3, "SECURITY_AUTHZ", "x")
                            + "not a record\n").getBytes());
        AuditLog log = new AuditTestHelper(new Topology()).getLog();
        log.refreshFromRemoteServer();

        AuditEntry[] entries = log.getEventsOfEventType("SECURITY_AUTHN");
        assertEquals(2, entries.length);
        assertEquals(1, entries[0].getSequence());
        assertEquals("prog1", entries[0].getProgramName());
        assertEquals("act1", entries[0].getAction());
        assertEquals("res1", entries[0].getResourceName().trim());
        assertEquals("2026-12-17", ((String) entries[0].getCreationTime()).trim());
        assertEquals(2, entries[1].getSequence());
        assertNull(entries[1].getCreationTime());

        log.baseline();
        Files.write(audit, record(4, "SECURITY_AUTHN", "y").getBytes(), StandardOpenOption.APPEND);
        log.refreshFromRemoteServer();
        entries = log.getEventsOfEventType("SECURITY_AUTHN");
        assertEquals(1, entries.length);
        assertEquals(4, entries[0].getSequence());

        Path newer = audit.resolveSibling("BinaryAudit_server1_2.log");
        Files.write(newer, record(1, "SECURITY_AUTHZ", "z").getBytes());
        Files.setLastModifiedTime(newer, FileTime.fromMillis(Files.getLastModifiedTime(audit).toMillis() + 10000));
        log.refreshFromRemoteServer();
        assertEquals(0, log.getEventsOfEventType("SECURITY_AUTHN").length);
        assertEquals(1, log.getEventsOfEventType("SECURITY_AUTHZ")[0].getSequence());
    }

    @Test
    public void auditLogWithoutAuditFileFails() throws Exception {
        Files.write(logFolder().resolve("SystemOut.log"), "started\n".getBytes());
        try {
            new AuditLog(new Topology()).refreshFromRemoteServer();
            fail("read an audit log that is not there");
        } catch (AssertionError expected) {
        }
    }
}
