/*
 * Carries mutable state through one instrumentation pass over a file's tokens. That state covers
 * whether instrumentation is on, the current line and index, a counter, a pending flush, and
 * whether a method hit was recorded, along with the file writer and the options.
 * CloverDirectiveParser.instrument creates one per pass and sets the options, file writer and
 * line. It then flips flags as it meets directives, while fragments read and update the same
 * object in token order.
 */
package com.evbevex.clover.instr;

import com.evbevex.clover.CoverageDataWriter;
import com.evbevex.clover.InstrumentOptions;

import java.util.LinkedList;

/**
 * Hints and context to be used in instrumentation decisions.
 */
public class InstrumentationContext {

    private int line;
    private int currentIndex;
    private String sourceName;
    private int counter;
    private CoverageDataWriter fileContext; // file coverage
    private String recorderName;
    /**
     * Set by a FLUSH directive and cleared by FlushFragment once it emits a flush call, so the
     * first enabled flush fragment reached consumes the request.
     */
    private boolean flushRequested = false;
    /**
     * Becomes true once a MethodHitFragment instruments while enabled; the parser then uses it to
     * set the root token's instrumented state.
     */
    private boolean methodMarked = false;
    /**
     * Saved indices for pushIndex and popIndex; popIndex on an empty stack throws
     * NoSuchElementException from LinkedList.removeLast.
     */
    private LinkedList indexStack = new LinkedList();
    private InstrumentOptions sourceContext;
    /**
     * Starts on; OFF and ON directives toggle it, and fragments check it before emitting code.
     */
    private boolean enabled = true;

    // Public

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void pushIndex(int idx) {
        // The previous index is saved before it is replaced, so pops restore indices in reverse
        // order of the pushes. Example: with index 0, push 4 and push 9, the first pop gives 4 and
        // the second gives 0.
        indexStack.addLast(new Integer(getCurrentIndex()));
        setCurrentIndex(idx);
    }

    public int popIndex() {
        setCurrentIndex(((Integer) indexStack.removeLast()).intValue());
        return getCurrentIndex();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int idx) {
        this.currentIndex = idx;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String name) {
        this.sourceName = name;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int nextCounter() {
        // Returns the value before incrementing: with counter 5 this returns 5 and leaves 6.
        return this.counter++;
    }

    public CoverageDataWriter getFileContext() {
        return fileContext;
    }

    public void setFileContext(CoverageDataWriter fileContext) {
        this.fileContext = fileContext;
    }

    public String getRecorderName() {
        return recorderName;
    }

    public void setRecorderName(String recorderName) {
        this.recorderName = recorderName;
    }

    public boolean isFlushRequested() {
        return flushRequested;
    }

    public void setFlushRequested(boolean flushRequested) {
        this.flushRequested = flushRequested;
    }

    public boolean isMethodMarked() {
        return methodMarked;
    }

    public void markMethod() {
        this.methodMarked = true;
    }

    public InstrumentOptions getSourceContext() {
        return sourceContext;
    }

    public void setSourceContext(InstrumentOptions sourceContext) {
        this.sourceContext = sourceContext;
    }
}
