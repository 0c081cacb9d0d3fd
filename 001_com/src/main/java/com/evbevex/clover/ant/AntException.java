package com.evbevex.clover.ant;

/**
 * Raised when the embedded Ant project or one of its tasks cannot be set up.
 */
public class AntException extends Exception {

    public AntException(String message) {
        super(message);
    }
}
