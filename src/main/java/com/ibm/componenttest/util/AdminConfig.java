/*
 * Sends wsadmin AdminConfig.reset() or AdminConfig.save() through the held topology, discarding or
 * committing pending configuration changes.
 */
package com.ibm.componenttest.util;

import com.ibm.ws.topology.helper.Topology;

public class AdminConfig {

    private Topology topology;

    public AdminConfig(Topology topology) {
        this.topology = topology;
    }
    
    public void reset() throws Exception {
        topology.executeWsadminCommand("AdminConfig.reset()");
    }
    
    public void save() throws Exception {
        topology.executeWsadminCommand("AdminConfig.save()");
    }
}
