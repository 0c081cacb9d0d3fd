package com.evbevex.clover.util.format;

/**
 * Thrown when a text cannot be read as markup, or when tokens are read past its end. The
 * formatters catch it and fall back to the raw text.
 */
public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
