package com.evbevex.clover;

/**
 * Provides static assertion methods
 */
public class Assertions {
    private final static Logger logger = Logger.getInstance();

    private Assertions() {
        // no instances
    }

    /**
     * Logs the failure with its stack trace before throwing, so it is recorded even if a caller
     * catches the exception.
     */
    private static void throwAssertion(String msg) {
        AssertionFailure af = new AssertionFailure(msg);
        logger.error(af.getMessage(), af);
        throw af;
    }

    /**
     * Throws a runtime exception if the provided expression evaluates to false
     *
     * @param flag the result of the evaluated expression
     * @param msg  a message to throw if the expression evaluates to false
     */
    public static void assertWithMessage(boolean flag, String msg) {
        if (!flag) {
            throwAssertion("Assertion failed: " + msg);
        }
    }

    /**
     * Throws a runtime exception if the precondition flag is false
     *
     * @param flag the precondition result
     */
    public static void requirePrecondition(boolean flag) {
        if (!flag) {
            // Precondition and postcondition failures carry only fixed text, with no caller
            // message.
            throwAssertion("Precondition failed");
        }
    }

    /**
     * Throws a runtime exception if the postcondition flag is false
     *
     * @param flag the postcondition result
     */
    public static void ensurePostcondition(boolean flag) {
        if (!flag) {
            throwAssertion("Postcondition failed");
        }
    }
}
