/*
 * Checked exception that carries only a message, with a fixed serialization id.
 */
package com.fenravio.library.exception;

public class InCorrectFlowException extends Exception {
    private static final long serialVersionUID = -2191112378055270933L;

    public InCorrectFlowException(String message) {
        super(message);
    }
}
