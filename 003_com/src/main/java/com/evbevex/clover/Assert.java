/*
 * Static checks that, on failure, log an AssertionException at error level through the shared
 * Logger and then throw it.
 */
package com.evbevex.clover;

/**
 * Assertion methods.
 *
 */
public class Assert {

    private static final Logger log = Logger.getInstance();

    private Assert() {
    }

    /**
     * The failure is logged before the throw, so it is recorded even when a caller catches the
     * exception.
     */
    private static void fail(String msg) {
        AssertionException ex = new AssertionException(msg);
        log.error(ex.getMessage(), ex);
        throw ex;
    }

    public static void assertTrue(boolean shouldBeTrue, String msg) {
        if (!shouldBeTrue) {
            fail("Assertion failed: " + msg);
        }
    }

    public static void precondition(boolean mayBeTrue) {
        if (!mayBeTrue) {
            fail("Precondition failed");
        }
    }

    public static void postcondition(boolean mayBeTrue) {
        if (!mayBeTrue) {
            fail("Postcondition failed");
        }
    }
}
