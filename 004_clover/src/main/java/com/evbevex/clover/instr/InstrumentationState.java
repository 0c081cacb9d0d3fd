/*
 * Mutable state shared by all nodes while one file is instrumented: the options, target model,
 * offsets, a running counter, pending-flush and enabled flags that directives set, and a finished
 * flag. InstrumentingParser.instrument creates one per file and sets the options, target and start
 * offset before any node sees it.
 */
package com.evbevex.clover.instr;

import com.evbevex.clover.InstrumentOptions;

import dalmetra.CoverageDatabase;

import java.util.LinkedList;

public class InstrumentationState {

    private int startOffset;
    private int offset;
    private String sourceName;
    private int counter;
    private CoverageDatabase targetFile;

    private String instanceName;
    private boolean pendingFlush = false;

    private boolean finished = false;
    private LinkedList offsetStack = new LinkedList();
    private InstrumentOptions options;
    /**
     * Starts true; OFF and ON directives switch it while the nodes are walked.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * Saves the current offset and switches to a new one; each push needs a matching popOffset.
     * Example: offset 5, pushOffset(9) gives offset 9 with 5 saved, and popOffset() restores 5.
     */
    public void pushOffset(int offset) {
        this.offsetStack.addLast(new Integer(this.getOffset()));
        this.setOffset(offset);
    }

    /**
     * With nothing saved, LinkedList.removeLast throws NoSuchElementException.
     */
    public int popOffset() {
        this.setOffset(((Integer) this.offsetStack.removeLast()).intValue());
        return this.getOffset();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Returns the value before incrementing: counter 0 returns 0 and leaves 1.
     */
    public int nextCounter() {
        return this.counter++;
    }

    public CoverageDatabase getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(CoverageDatabase targetFile) {
        this.targetFile = targetFile;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isFlushing() {
        return this.pendingFlush;
    }

    public void setFlushing(boolean pendingFlush) {
        this.pendingFlush = pendingFlush;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * One-way: nothing here resets finished to false.
     */
    public void markFinished() {
        this.finished = true;
    }

    public InstrumentOptions getOptions() {
        return options;
    }

    public void setOptions(InstrumentOptions options) {
        this.options = options;
    }
}
