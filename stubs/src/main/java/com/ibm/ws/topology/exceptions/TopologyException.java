/*
 * Stand-in: the application server's test framework can't be had here; this is a small
 * replacement with only the members the library calls.
 */
package com.ibm.ws.topology.exceptions;

public class TopologyException extends Exception {
    public TopologyException(String message) {
        super(message);
    }
}
