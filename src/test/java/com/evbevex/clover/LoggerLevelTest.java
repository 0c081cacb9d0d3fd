package com.evbevex.clover;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * Debug and verbose messages are hidden by default; verbose mode shows verbose ones, debug mode
 * both. The console logger prints the same level names as the base logger.
 */
public class LoggerLevelTest {

    @After
    public void resetModes() {
        Logger.setDebugMode(false);
        Logger.setVerboseMode(false);
    }

    private static String logAll(Logger logger) {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            logger.error("e");
            logger.warn("w");
            logger.info("i");
            logger.verbose("v");
            logger.debug("d");
        } finally {
            System.setErr(old);
        }
        return buf.toString().replaceAll("\r", "");
    }

    @Test
    public void levelsAreFilteredByMode() {
        Logger.setInstance(null); // another test may have installed its own logger
        Logger[] loggers = {Logger.getInstance(), new ConsoleLogger("")};
        for (int k = 0; k < loggers.length; k++) {
            resetModes();
            assertEquals("ERROR: e\nWARN: w\ni\n", logAll(loggers[k]));
            Logger.setVerboseMode(true);
            assertEquals("ERROR: e\nWARN: w\ni\nVERBOSE: v\n", logAll(loggers[k]));
            Logger.setVerboseMode(false);
            Logger.setDebugMode(true);
            assertEquals("ERROR: e\nWARN: w\ni\nVERBOSE: v\nDEBUG: d\n", logAll(loggers[k]));
        }
    }
}
