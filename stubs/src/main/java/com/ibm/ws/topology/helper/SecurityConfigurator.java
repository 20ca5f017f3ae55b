/*
 * Stand-in: the application server's test framework can't be had here; this is a small
 * replacement with only the members the library calls.
 */
package com.ibm.ws.topology.helper;

/**
 * Collects security settings for a server, then applies them.
 */
public interface SecurityConfigurator {
    void adminSecurity(boolean enabled);

    void apply() throws Exception;
}
