/*
 * Carries one build message with its severity level, an optional cause and an optional source
 * location. CoverageBuild and AntEventAdapter pass it to BuildListener callbacks. The level
 * constants run from LEVEL_ERROR at 0 to LEVEL_DEBUG at 4, so smaller numbers mean more severe
 * messages.
 */
package com.evbevex.clover.builder;

import java.util.EventObject;

public class BuildMessageEvent extends EventObject {

    public static final int LEVEL_ERROR = 0;
    public static final int LEVEL_WARN = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_VERBOSE = 3;
    public static final int LEVEL_DEBUG = 4;

    private String message;
    private Throwable cause;
    private int level;

    // message line location data
    // all optional; may not be set.
    private String sourceFile;
    /**
     * The value -1 means no position is known. CoverageBuild sets the line and column only for
     * parse failures whose nested exception is a RecognitionException.
     */
    private int lineNumber = -1;
    private int column = -1;


    public BuildMessageEvent(Object source) {
        this(source, null, LEVEL_INFO, null);
    }

    public BuildMessageEvent(Object source, String message) {
        this(source, message, LEVEL_INFO, null);
    }

    public BuildMessageEvent(Object source, String message, int level) {
        this(source, message, level, null);
    }

    /**
     * Each shorter constructor delegates here, with the level defaulting to LEVEL_INFO and the
     * message and cause to null. setLevel does not check its range, so any int is kept.
     */
    public BuildMessageEvent(Object source, String message, int level, Throwable cause) {
        super(source);
        setMessage(message);
        setLevel(level);
        setCause(cause);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
