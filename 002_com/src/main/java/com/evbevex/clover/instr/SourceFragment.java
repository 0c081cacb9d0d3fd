package com.evbevex.clover.instr;

import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a piece of source that may contain instrumentation. {@link
 * SourceFragment}s are attached to instances of {@link
 * u} tokens and are responsible for holding and writing the
 * instrumentation code.
 */
public abstract class SourceFragment {

    private int id;

    /**
     * Holds one bit per run index passed to markHit. getHits returns this same set, so changes a
     * caller makes show up here.
     */
    private BitSet hits = new BitSet();

    private int startIndex;
    private int endIndex;

    /**
     * Empty until instrument calls setText, so an enabled fragment that was never instrumented
     * writes nothing.
     */
    private String text = "";

    private boolean enabled = true;

    private List children;

    /**
     * Protected constructor.
     */
    protected SourceFragment() {
    }

    /**
     * Create a new fragment with the given id and start and end indices.
     *
     * @param startIndex Start index
     * @param endIndex   End index
     */
    protected SourceFragment(int id, int startIndex, int endIndex) {
        this.id = id;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Returns the ID for this fragment.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * This fragment has been hit in this run.
     */
    public void markHit(int run) {
        hits.set(run);
    }

    public BitSet getHits() {
        return hits;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this fragment will be instrumented or not. Changes in state
     * are cascaded to any child fragments.
     *
     * @param enabled True to enable the fragment for instrumentation, false
     *                otherwise
     */
    public void setEnabled(boolean enabled) {
        // The new state overwrites each child's own state, recursively down through grandchildren.
        this.enabled = enabled;

        //cascade
        if (children != null) {
            Iterator i = children.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.setEnabled(enabled);
            }
        }
    }

    /**
     * Adds a child fragment to this fragment. The child takes over this
     * fragment's enabled state.
     *
     * @param child Child fragment to add
     */
    public final void addChild(SourceFragment child) {
        if (children == null) {
            children = new LinkedList();
        }

        // The child copies this fragment's state now. Later setEnabled calls on this fragment
        // cascade to it as well.
        child.setEnabled(isEnabled());

        children.add(child);
    }

    public final void writeTo(Writer writer) throws IOException {
        // Disabled fragments write nothing, whatever text they hold.
        if (isEnabled()) {
            writer.write(getText());
        }
    }

    /**
     * Subclasses may override to add instrumentation logic.
     * {@link #setText(String)} should be called to store the instrumentation.
     *
     * @param context Context of the source file
     */
    public void instrument(InstrumentationContext context) {
    }

    /**
     * Sets the text to be written when this fragment is written out.
     *
     * @param text Text to write
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the fragment's text.
     *
     * @return This fragment's text
     */
    public String getText() {
        return text;
    }
}
