/*
 * Stand-in: the application server's test framework can't be had here; this is a small
 * replacement with only the members the library calls.
 */
package com.ibm.ws.topology.helper.impl;

import com.ibm.ws.topology.helper.SecurityConfigurator;
import com.ibm.ws.topology.helper.Topology;

public class WASSecurityConfigurator implements SecurityConfigurator {

    private final Topology topology;
    private boolean adminSecurity;

    public WASSecurityConfigurator(Topology topology) {
        this.topology = topology;
    }

    /**
     * @return the server's admin user id: system property topology.user, default "admin"
     */
    public static String getDefaultUser() {
        return System.getProperty("topology.user", "admin");
    }

    public void adminSecurity(boolean enabled) {
        adminSecurity = enabled;
    }

    /**
     * Switches global security as set, saves the configuration and restarts the server.
     */
    public void apply() throws Exception {
        topology.executeWsadminCommand("AdminTask.setGlobalSecurity('[-enabled " + adminSecurity + "]')", true);
        topology.restart();
    }
}
