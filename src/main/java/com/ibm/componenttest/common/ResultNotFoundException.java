/*
 * Checked exception with only a message, thrown when a result is missing.
 */
package com.ibm.componenttest.common;

public class ResultNotFoundException extends Exception {
    public ResultNotFoundException(String message) {
        super(message);
    }
}
