package com.ibm.componenttest.common;

import com.ibm.ws.topology.exceptions.TopologyException;
import com.ibm.ws.topology.helper.Topology;

/**
 * Standard utilities for BVT.
 */
public class BVTUtils {
  /**
   * Get a URL for path at a known test server port (uses defaultWCPort)
   * 
   * @param path to use in the URL (leading slashes automatically stripped)
   * @return url for testing
   */
  public static String getUrlForPath(String path, Topology t) {
    path = stripLeadingSlashes(path);
    try {
      return "http://" + t.getHost() + ':' + t.getDefaultWCPort() + '/' + path;
    } catch (TopologyException e) {
      // Wrapped so callers need not declare TopologyException.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Remove any leading slashes (/) from path
   * 
   * @param path to strip of leading slashes
   * 
   * @return path with leading slashes removed
   */
  public static String stripLeadingSlashes(String path) {
    // Loops so every leading slash goes; "" and "///" both give "".
    while (path.length() > 0 && path.charAt(0) == '/') {
      path = path.substring(1);
    }
    return path;
  }
}
