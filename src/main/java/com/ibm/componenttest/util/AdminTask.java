package com.ibm.componenttest.util;

import com.ibm.ws.topology.helper.Topology;

/**
 * Each method runs one wsadmin AdminTask command and returns its output with every single quote
 * removed, including quotes inside values.
 */
public class AdminTask {

    private Topology topology;

    public AdminTask(Topology topology) {
        this.topology = topology;
    }

    /**
     * The parameter is inserted unescaped between single quotes, so it must not contain a quote
     * itself.
     */
    public String addLocalRepositoryBundle(String parameter) throws Exception {
        //strip all ' quotes from the wsadmin output
        return topology.executeWsadminCommand("AdminTask.addLocalRepositoryBundle('" + parameter + "')").replaceAll("'", "");
    }

    public String removeLocalRepositoryBundle(String parameter) throws Exception {
        //strip all ' quotes from the wsadmin output
        return topology.executeWsadminCommand("AdminTask.removeLocalRepositoryBundle('" + parameter + "')").replaceAll("'", "");

    }
    public String removeLocalRepositoryBundles(String parameter) throws Exception {
        //strip all ' quotes from the wsadmin output
        return topology.executeWsadminCommand("AdminTask.removeLocalRepositoryBundles('" + parameter + "')").replaceAll("'", "");
    }

    public String listLocalRepositoryBundles() throws Exception {
        //strip all ' quotes from the wsadmin output
        return topology.executeWsadminCommand("AdminTask.listLocalRepositoryBundles()").replaceAll("'", "");
    }

    public String showLocalRepositoryBundle(String parameter) throws Exception {
        //strip all ' quotes from the wsadmin output
        return topology.executeWsadminCommand("AdminTask.showLocalRepositoryBundle('" + parameter + "')").replaceAll("'", "");
    }
}
