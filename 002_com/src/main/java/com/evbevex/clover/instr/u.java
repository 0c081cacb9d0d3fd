/*
 * Extends the ANTLR hidden-stream token with next and previous links, forming the doubly linked
 * list that CloverDirectiveParser builds as tokens arrive. It also holds prefix and suffix
 * fragment lists for instrumentation text. During a pass the parser calls instrument on each token
 * that has fragments, and each fragment computes its text from the shared context. On output the
 * prefix text, the token text and the suffix text are written in that order. setInstrumented
 * enables or disables every attached fragment, and disabled fragments write nothing.
 */
package com.evbevex.clover.instr;

import antlr.CommonHiddenStreamToken;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A type of ANTLR token that holds instrumentation fragments in a doubly-linked
 * list.
 */
public class u extends CommonHiddenStreamToken {

    /**
     * Set by CloverDirectiveParser.nextToken as tokens arrive; null on the last token.
     */
    private u next;
    private u previous;

    /**
     * Both lists are created on the first add, so null means no fragments; the has methods test
     * for null, not for size.
     */
    private List prefixFragments;
    private List suffixFragments;

    /**
     * Lets SourceText.isDeprecated reach the parser's initial hidden tokens when this is the first
     * token.
     */
    private CloverDirectiveParser parser;

    /**
     * Records only the last setInstrumented value; the fragments' own enabled flags decide what is
     * written.
     */
    private boolean instrumented;

    // Public

    public u() {
    }

    public u(int tokenType, String text) {
        super(tokenType, text);
    }

    public u(String s) {
        super(s);
    }

    public u getNext() {
        return next;
    }

    public void setNext(u next) {
        this.next = next;
    }

    public u getPrevious() {
        return previous;
    }

    public void setPrevious(u previous) {
        this.previous = previous;
    }

    public boolean isInstrumented() {
        return instrumented;
    }

    /**
     * Sets this token as instrumented and enables or disables its fragments
     * accordingly.
     *
     * @param instrumented True to mark the token as instrumented, false otherwise
     */
    public void setInstrumented(boolean instrumented) {
        this.instrumented = instrumented;

        // SourceFragment.setEnabled cascades to child fragments, so the whole fragment tree
        // follows this flag.
        if (hasPrefixFragments()) {
            Iterator i = prefixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.setEnabled(instrumented);
            }
        }

        if (hasSuffixFragments()) {
            Iterator i = suffixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.setEnabled(instrumented);
            }
        }
    }

    public void markHits(int run) {
        // Sets the run's bit in each fragment's hit set; a token with no fragments is left
        // unchanged.
        if (hasPrefixFragments()) {
            Iterator i = prefixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.markHit(run);
            }
        }

        if (hasSuffixFragments()) {
            Iterator i = suffixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.markHit(run);
            }
        }
    }

    /**
     * Adds a fragment to the token for prefix instrumentation.
     *
     * @param fragment Fragment to add
     */
    public void addPrefixFragment(SourceFragment fragment) {
        if (prefixFragments == null) {
            prefixFragments = new LinkedList();
        }

        // Fragments keep their insertion order, which is also the order in which they are
        // instrumented and written.
        prefixFragments.add(fragment);
    }

    public boolean hasPrefixFragments() {
        return (prefixFragments != null);
    }

    public void writePrefix(Writer writer) throws IOException {
        if (hasPrefixFragments()) {
            Iterator i = prefixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment sf = (SourceFragment) i.next();
                // writeTo skips disabled fragments, so a disabled fragment adds nothing to the
                // output.
                sf.writeTo(writer);
            }
        }
    }

    public boolean hasSuffixFragments() {
        return (suffixFragments != null);
    }

    public void writeSuffix(Writer writer) throws IOException {
        if (hasSuffixFragments()) {
            Iterator i = suffixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment sf = (SourceFragment) i.next();
                sf.writeTo(writer);
            }
        }
    }

    /**
     * Adds a fragment to the token for suffix instrumentation.
     *
     * @param fragment Fragment to add
     */
    public void addSuffixFragment(SourceFragment fragment) {
        if (suffixFragments == null) {
            suffixFragments = new LinkedList();
        }

        suffixFragments.add(fragment);
    }

    public void setParser(CloverDirectiveParser parser) {
        this.parser = parser;
    }

    public CloverDirectiveParser getParser() {
        return parser;
    }

    public boolean hasFragments() {
        // The parser uses this both to decide whether to call instrument and whether the pass
        // marks the root token.
        return (hasPrefixFragments() || hasSuffixFragments());
    }

    public void instrument(InstrumentationContext context) {
        // Prefix fragments run before suffix fragments, so shared context state such as a pending
        // flush request is consumed in that order.
        if (hasPrefixFragments()) {
            Iterator i = prefixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.instrument(context);
            }
        }

        if (hasSuffixFragments()) {
            Iterator i = suffixFragments.iterator();
            while (i.hasNext()) {
                SourceFragment f = (SourceFragment) i.next();
                f.instrument(context);
            }
        }
    }
}
