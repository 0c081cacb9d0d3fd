package com.evbevex.clover;

/**
 * The <code>Logger</code> class encapsulates logging support for Clover. It may be used
 * as a base class for logging support so different applications can delegate log processing
 * to more specialist classes such as an Ant task. By default, this class prints messages
 * to standard error.
 */
public class Logger {

    // Variables ----------------------------------------------------------------------------------

    private static Logger instance;
    private static boolean debugMode = false;
    private static boolean verboseMode = false;

    // Constants ----------------------------------------------------------------------------------

    public static final int LEVEL_ERROR = 0;
    public static final int LEVEL_WARN = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_VERBOSE = 3;
    public static final int LEVEL_DEBUG = 4;

    private static String[] LEVEL_NAMES = {
            "ERROR",
            "WARN",
            "INFO",
            "VERBOSE",
            "DEBUG"
    };

    // Setters/getters ----------------------------------------------------------------------------

    public static void setInstance(Logger logger) {
        instance = logger;
    }

    /**
     * Protected constructor since all access is through the singleton.
     */
    protected Logger() {
    }

    /**
     * Set the debug mode for this session. In debug mode, all levels are logged.
     */
    public static void setDebugMode(boolean value) {
        debugMode = value;
    }

    /**
     * Get the debug mode for this session. In debug mode, all levels are logged.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Get the verbose mode for this session.
     */
    public static boolean isVerboseMode() {
        return verboseMode;
    }

    /**
     * Set the verbose mode for this session. In verbose mode, verbose level messages are logged.
     */
    public static void setVerboseMode(boolean value) {
        verboseMode = value;
    }

    // Public -------------------------------------------------------------------------------------

    /**
     * Get the singleton logging instance.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    /**
     * Get the singleton logging instance (the name used by the instrumenter and plug-in code).
     */
    public static Logger getDefaultLogger() {
        return getInstance();
    }

    /**
     * Get the singleton logging instance; the name is not used.
     */
    public static Logger getLogger(String name) {
        return getInstance();
    }

    /**
     * Log an exception or error.
     */
    public void error(String message) {
        log(LEVEL_ERROR, message, null);
    }

    public void error(String message, Throwable e) {
        log(LEVEL_ERROR, message, e);
    }

    public void error(Throwable t) {
        log(LEVEL_ERROR, t != null ? t.getMessage() : "Exception", t);
    }

    /**
     * Log a warning.
     */
    public void warn(String message) {
        log(LEVEL_WARN, message, null);
    }

    public void warn(String message, Throwable e) {
        log(LEVEL_WARN, message, e);
    }

    /**
     * Log useful information.
     */
    public void info(String message) {
        log(LEVEL_INFO, message, null);
    }

    public void info(String message, Throwable e) {
        log(LEVEL_INFO, message, e);
    }

    /**
     * Log general information.
     */
    public void verbose(String message) {
        log(LEVEL_VERBOSE, message, null);
    }

    public void verbose(String message, Throwable e) {
        log(LEVEL_VERBOSE, message, e);
    }

    /**
     * Log debug information.
     */
    public void debug(String message) {
        log(LEVEL_DEBUG, message, null);
    }

    public void debug(String message, Throwable e) {
        log(LEVEL_DEBUG, message, e);
    }

    /**
     * Returns <code>true</code> if messages at the given level are not logged.
     */
    public static boolean isSuppressed(int level) {
        return !debugMode && level == LEVEL_DEBUG
                || !verboseMode && !debugMode && level == LEVEL_VERBOSE;
    }

    /**
     * If the logging level is not suppressed, log to standard error.
     */
    public void log(int level, String message, Throwable t) {
        if (isSuppressed(level)) {
            return;
        }

        if (level == LEVEL_INFO) {
            System.err.print(message);
        } else {
            System.err.print(LEVEL_NAMES[level] + ": " + message);
        }

        if (t != null && (verboseMode || debugMode)) {
            System.err.println(": " + t.getMessage());
            t.printStackTrace();
        } else {
            System.err.println();
        }
    }
}
