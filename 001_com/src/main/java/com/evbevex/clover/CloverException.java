package com.evbevex.clover;

/**
 * The general checked exception of the instrumenter, the builders and the reporters.
 */
public class CloverException extends Exception {

    private Throwable nestedException;

    public CloverException(String message) {
        super(message);
    }

    public CloverException(Throwable nested) {
        super(nested != null ? nested.getMessage() : null);
        this.nestedException = nested;
    }

    /**
     * Get the exception that caused this one, or null.
     */
    public Throwable getNestedException() {
        return nestedException;
    }
}
