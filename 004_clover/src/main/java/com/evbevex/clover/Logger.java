/*
 * Abstract logging front end. Subclasses implement log, and the error, warn, info, debug and
 * verbose helpers forward to it with a level constant. getLogger returns a globally installed
 * instance when there is one, and otherwise asks a replaceable factory, which by default makes a
 * ConsoleLogger. The static silent and debugDisabled flags are shared by all loggers and consulted
 * by isLoggable.
 */
package com.evbevex.clover;

public abstract class Logger {

    /**
     * @param name a category name for this logger
     * @return the installed logger instance if any, otherwise a Logger created by the current factory
     */
    public static Logger getLogger(String name) {
        if (instance != null) {
            return instance;
        }
        return factory.create(name);
    }

    /**
     * @return the default logger, used in places where it is not clean to identify
     *         a particular category of logger.
     */
    public static Logger getDefaultLogger() {
        return getLogger("com.evbevex.clover.core_v1.3.14-build-667");
    }

    /**
     * Allows for the plugging in of a logger factory: a component responsible
     * for creating the logger for a particular category name.
     *
     * @param factory the factory responsible for creating loggers.
     */
    public static void setFactory(Factory factory) {
        Logger.factory = factory;
    }

    /**
     * Replaced through setFactory. Only loggers requested afterwards are affected; objects already
     * handed out, such as ones cached in static fields, stay as they were.
     */
    private static Factory factory = new Factory() {

        public Logger create(String name) {
            return new ConsoleLogger(name);
        }
    };


    /**
     * When set, every getLogger call returns this one object whatever the name. Setting it back to
     * null restores creation through the factory.
     */
    private static Logger instance = null;

    public static void setInstance(Logger inst) {
        instance = inst;
    }


    protected Logger() {
    }

    // log levels
    public final static int LEVEL_ERROR = 0;
    /**
     * Numbers rise with detail, from 0 for errors to 4 for verbose output.
     */
    public final static int LEVEL_WARN = 1;
    public final static int LEVEL_INFO = 2;
    public final static int LEVEL_DEBUG = 3;
    public final static int LEVEL_VERBOSE = 4;
    private static boolean silent = false;
    private static boolean debugDisabled = false;

    public static void setSilent(boolean silent) {
        Logger.silent = silent;
    }

    public static boolean isSilent() {
        return silent;
    }

    public static boolean isDebugDisabled() {
        return debugDisabled;
    }

    public static void setDebugDisabled(boolean debugDisabled) {
        Logger.debugDisabled = debugDisabled;
    }

    public abstract void log(int level, String msg, Throwable err);

    public void error(String msg) {
        log(LEVEL_ERROR, msg, null);
    }

    public void error(String msg, Throwable err) {
        log(LEVEL_ERROR, msg, err);
    }

    /**
     * A null Throwable is logged with the text "Exception"; otherwise its message is used, which
     * may itself be null.
     */
    public void error(Throwable t) {
        log(LEVEL_ERROR, t != null ? t.getMessage() : "Exception", t);
    }

    public void warn(String msg) {
        log(LEVEL_WARN, msg, null);
    }

    public void warn(String msg, Throwable err) {
        log(LEVEL_WARN, msg, err);
    }

    public void warn(Throwable t) {
        log(LEVEL_WARN, t != null ? t.getMessage() : "Exception", t);
    }

    public void info(String msg) {
        log(LEVEL_INFO, msg, null);
    }

    public void info(String msg, Throwable err) {
        log(LEVEL_INFO, msg, err);
    }

    public void info(Throwable t) {
        log(LEVEL_INFO, t != null ? t.getMessage() : "Exception", t);
    }

    public void debug(String msg) {
        log(LEVEL_DEBUG, msg, null);
    }

    public void debug(String msg, Throwable err) {
        log(LEVEL_DEBUG, msg, err);
    }

    public void debug(Throwable t) {
        log(LEVEL_DEBUG, t != null ? t.getMessage() : "Exception", t);
    }

    public void verbose(String msg) {
        log(LEVEL_VERBOSE, msg, null);
    }

    public void verbose(String msg, Throwable err) {
        log(LEVEL_VERBOSE, msg, err);
    }

    public void verbose(Throwable t) {
        log(LEVEL_VERBOSE, t != null ? t.getMessage() : "Exception", t);
    }

    /**
     * Answers only for debug and verbose. Verbose passes unless silent, debug passes unless silent
     * or debugDisabled, and every other level returns false, so isLoggable(LEVEL_ERROR) is false.
     */
    public static boolean isLoggable(int level) {
        if (!silent && level == LEVEL_VERBOSE) {
            return true;
        }
        return !debugDisabled && !silent && level == LEVEL_DEBUG;
    }


    /**
     * Discards every message; installing one through setInstance mutes all logging.
     */
    static class NullLogger extends Logger {
        public void log(int level, String msg, Throwable err) {
        }
    }

    public static interface Factory {
        Logger create(String name);
    }
}
