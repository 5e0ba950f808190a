/*
 * Checked exception for Nrio errors, built with or without a message.
 */
package com.tridium.nrio;

public class NrioException extends Exception {
    public NrioException() {
        super();
    }

    public NrioException(String s) {
        super(s);
    }
}
