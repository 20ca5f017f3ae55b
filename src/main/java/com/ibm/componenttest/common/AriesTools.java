/*
 * Reads and writes an application's APPLICATION.MF as a java.util.jar.Manifest at a fixed path
 * under the test area, and turns any failure into an unchecked RuntimeException. Both public
 * methods share one path builder, so a read after an update sees the file just written.
 */
package com.ibm.componenttest.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Manifest;

public class AriesTools {
    private static String getManifestLocation(String applicationName) {
        // The path is relative, so it resolves against the JVM's working directory.
        return "testarea/applications/aries/" + applicationName + "/META-INF/APPLICATION.MF";
    }

    public static Manifest getApplicationManifest(String applicationName) {
        InputStream in = null;
        Manifest result;
        try {
            in = new FileInputStream(getManifestLocation(applicationName));
            result = new Manifest(in);
        } catch (Exception e) {
            // The cause is not attached, so only the application name reaches the caller.
            throw new RuntimeException("Application manifest could not be retrieved for application " + applicationName);
        } finally {
            try { if (in != null) in.close(); }
            catch (IOException e) {/*ignore*/}
        }
        return result;
    }

    public static void updateApplicationManifest(String applicationName, Manifest manifest) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing manifest first, so a failure inside write can
            // leave a partial file.
            out = new FileOutputStream(getManifestLocation(applicationName));
            manifest.write(out);
        } catch (Exception e) {
            throw new RuntimeException("Application manifest could not be updated for application " + applicationName);
        } finally {
            try { if (out != null) out.close(); }
            catch (IOException e) {/*ignore*/}
        }
    }
}
