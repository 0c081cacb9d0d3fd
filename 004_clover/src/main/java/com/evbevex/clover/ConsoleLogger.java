/*
 * Writes log messages to standard error, prefixed by their level name except for INFO, and for
 * some calls follows them with the throwable's message and stack trace.
 */
package com.evbevex.clover;

public class ConsoleLogger extends Logger {

    /**
     * Indexed by the level number, so levels run from 0 to 4, with 2 being INFO.
     */
    private static String[] LEVEL_NAMES = { "ERROR", "WARN", "INFO", "VERBOSE", "DEBUG" };

    public ConsoleLogger(String prefix) {
    }

    public void log(int level, String msg, Throwable t) {
        if (isSuppressed(level)) {
            return;
        }
        // INFO messages are printed without a level prefix
        if (level == 2) {
            System.err.print(msg);
        } else {
            System.err.print(LEVEL_NAMES[level] + ": " + msg);
        }
        // The throwable's message stays on the message line, and its stack trace follows;
        // otherwise the line is just ended.
        if (t != null && (isVerboseMode() || isDebugMode())) {
            System.err.println(": " + t.getMessage());
            t.printStackTrace();
        } else {
            System.err.println();
        }
    }
}
