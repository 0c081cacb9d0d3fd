package com.evbevex.clover;

/**
 * Thrown by {@link Assert} and {@link Assertions} when a checked condition is false.
 */
public class AssertionFailure extends RuntimeException {

    public AssertionFailure(String message) {
        super(message);
    }
}
