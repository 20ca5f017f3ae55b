package com.ibm.componenttest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.topology.helper.Topology;

import org.junit.Test;

/**
 * Admin config and local repository bundles through the stand-in Topology.
 */
public class AdminJobsTest {

    @Test
    public void resetDropsUnsavedChangesOnly() throws Exception {
        Topology topology = new Topology();
        AdminConfig config = new AdminConfig(topology);
        AdminTask task = new AdminTask(topology);
        task.addLocalRepositoryBundle("[-file saved.jar]");
        config.save();
        task.addLocalRepositoryBundle("[-file unsaved.jar]");
        config.reset();

        String bundles = task.listLocalRepositoryBundles();
        assertTrue(bundles, bundles.contains("[file saved.jar]"));
        assertTrue(bundles, !bundles.contains("unsaved.jar"));
    }

    @Test
    public void bundlesAreAddedListedShownAndRemoved() throws Exception {
        AdminTask task = new AdminTask(new Topology());
        String a = task.addLocalRepositoryBundle("[-file a.jar -version 1.0]");
        String b = task.addLocalRepositoryBundle("-file 'b.jar'");
        String showA = "[ [localRepositoryBundleRef " + a + "] [file a.jar] [version 1.0] ]";
        String showB = "[ [localRepositoryBundleRef " + b + "] [file b.jar] ]";

        assertEquals(showA + "\n" + showB, task.listLocalRepositoryBundles());
        assertEquals(showA, task.showLocalRepositoryBundle("[-file a.jar]"));
        assertEquals(showB, task.showLocalRepositoryBundle("[-bundleRef " + b + "]"));
        task.removeLocalRepositoryBundle("[-file a.jar]");
        assertEquals(showB, task.listLocalRepositoryBundles());
        task.removeLocalRepositoryBundles("");
        assertEquals("", task.listLocalRepositoryBundles());
    }
}
