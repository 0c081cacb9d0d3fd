/*
 * Parser subclass that records every object returned by super.a() in a doubly linked list, then
 * rewrites the file from that list. After parsing, instrument walks the list from head, lets each
 * instrumentable node add its code through one shared InstrumentationState, and reads Clover
 * directives from the chains between nodes. writeTo then prints the header, the chain from f() and
 * each node with its before and after text. A directive only affects the nodes after it in the
 * list.
 */
package com.evbevex.clover.instr;

import antlr.CommonHiddenStreamToken;
import antlr.TokenStreamHiddenTokenFilter;

import com.evbevex.clover.InstrumentOptions;
import com.evbevex.clover.Logger;

import dalmetra.CoverageDatabase;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class InstrumentingParser extends TokenStreamHiddenTokenFilter {

    private static final Logger log = Logger.getDefaultLogger();

    /**
     * Must stay a prefix of INSTRUMENTED_HEADER; FileInstrumenter compares the first characters of
     * a source against it to reject double instrumentation.
     */
    public static final String INSTRUMENTED_HEADER_PREFIX = "/* $$ This file has been instrumented by Clover ";
    /**
     * Written at the start of every instrumented file.
     */
    public static final String INSTRUMENTED_HEADER = "/* $$ This file has been instrumented by Clover 1.3.14#20070801131217646 $$ */";                                          
    /**
     * Both directive forms are accepted; the legacy form is searched for only when the current
     * form is absent from what is left of a fragment.
     */
    private static final String DIRECTIVE_PREFIX = "///CLOVER:";
    private static final String LEGACY_DIRECTIVE_PREFIX = "// /CLOVER:";
    private static final String DIRECTIVE_ON = "ON";
    private static final String DIRECTIVE_OFF = "OFF";
    private static final String DIRECTIVE_FLUSH = "FLUSH";
    private static final String DIRECTIVE_USECLASS = "USECLASS";

    /**
     * Ends of the list built in a(); head stays null until the first call.
     */
    private v tail = null;
    private v head = null;

    private String fileName;

    public InstrumentingParser(String fileName, antlr.CharScanner tokenBuff) {
        super(tokenBuff);
        this.fileName = fileName;

        // the token class is handed over by name
        tokenBuff.setTokenObjectClass((cachedClass == null ? (cachedClass = loadClass("com.evbevex.clover.instr.v")) : cachedClass).getName());

        // Types 148 and 149 here are the same two that scanDirectives passes on to
        // processDirectives.
        hide(147);
        hide(148);
        hide(149);
    }

    /**
     * A CR LF pair counts once, and a lone CR or LF counts once each; the length check keeps
     * charAt(ix + 1) in range. Example: "a\r\nb\nc\r" gives 3.
     */
    private int countNewlines(String fragment) {
        int count = 0;
        for (int ix = 0; ix < fragment.length(); ix++) {
            if (ix < fragment.length() - 1 &&
                fragment.charAt(ix) == '\r' && fragment.charAt(ix + 1) == '\n') {
                ix++;
                count++;
            } else if (fragment.charAt(ix) == '\r' || fragment.charAt(ix) == '\n'){
                count++;
            }
        }
        return count;
    }

    private void processDirectives(antlr.Token tok, InstrumentationState state)
    {
        String fragment = tok.getText();
        if (fragment == null) {
            return;
        }
        int dix = fragment.indexOf(DIRECTIVE_PREFIX);
        int len = DIRECTIVE_PREFIX.length();
        if (dix == -1) {
            dix = fragment.indexOf(LEGACY_DIRECTIVE_PREFIX);
            len = LEGACY_DIRECTIVE_PREFIX.length();
        }
        int line = tok.getLine();
        while (dix >= 0) {
            line += countNewlines(fragment.substring(0,dix));
            fragment = fragment.substring(dix+len);
            // Only the start of the remaining text is compared, so anything after a keyword is
            // ignored.
            if (fragment.startsWith(DIRECTIVE_ON)) {
                log.verbose(fileName + ":" + line + ": switching Clover instrumentation ON as per directive");
                state.setEnabled(true);
            } else if (fragment.startsWith(DIRECTIVE_OFF)) {
                 log.verbose(fileName + ":" + line + ": switching Clover instrumentation OFF as per directive");
                 state.setEnabled(false);
            }  else if (fragment.startsWith(DIRECTIVE_FLUSH)) {
                 log.verbose(fileName + ":" + line + ": inserting flush as per directive");
                 state.setFlushing(true);
            }  else if (fragment.startsWith(DIRECTIVE_USECLASS)) {
                 log.verbose(fileName + ":" + line + ": using static inner holder class for instrumentation var as per directive");
                 // This sets the flag on the same InstrumentOptions object that was passed to
                 // instrument, since the state stores and returns that reference.
                 state.getOptions().useCache = true;
            }  else {
                log.warn(fileName + ":" + line + ": ignoring unknown Clover directive");
            }
            dix = fragment.indexOf(DIRECTIVE_PREFIX);
            len = DIRECTIVE_PREFIX.length();
            if (dix == -1) {
                dix = fragment.indexOf(LEGACY_DIRECTIVE_PREFIX);
                len = LEGACY_DIRECTIVE_PREFIX.length();
            }
        }
    }

    public antlr.Token nextToken() throws antlr.TokenStreamException {
        // store token
        v curr = (v) super.nextToken();
        curr.setParser(this);

        // If other nodes were linked after tail since the last call, the loop first moves to the
        // real end so the new node goes after them.
        if (tail != null) {
            while (tail.getNext() != null) {
                tail = tail.getNext();
            }
            curr.setPrevious(tail);
            tail.setNext(curr);
        } else {
            head = curr;
        }
        tail = curr;

        return curr;
    }

    public void instrument(FileMarkers fileMarkers, int offset, CoverageDatabase forest, InstrumentOptions options) {
        InstrumentationState state = new InstrumentationState();
        state.setOptions(options);
        state.setTargetFile(forest);
        state.setStartOffset(offset);

        // The chain before the first node is read first, so its directives govern the first node.
        scanDirectives(getInitialHiddenToken(), state);

        boolean changed = false;
        v curr = head;
        while (curr != null) {
            if (curr.isInstrumentable()) {
                changed = true;
                curr.instrument(state);
            }
            // Scanned after the node is instrumented, so a directive in the text that follows a
            // node takes effect from the next node on.
            scanDirectives(curr.getHiddenAfter(), state);
            curr = curr.getNext();
        }
        // The change flag is set only when at least one node was instrumentable, and it then takes
        // the state's finished flag.
        if (changed) {
            fileMarkers.getChanges().setChanged(state.isFinished());
        }
    }

    /**
     * Prints in the same order that instrument walked: header, leading chain, then each node's
     * before text, own text, after text and trailing chain. Nothing is flushed here;
     * FileInstrumenter flushes and closes the writer afterwards.
     */
    public void writeTo(Writer out) throws IOException
    {
        PrintWriter pw = new PrintWriter(out);
        // if this changes, then be sure to update INSTRUMENTED_HEADER_PREFIX
        pw.print(INSTRUMENTED_HEADER);
        printTokens(pw, getInitialHiddenToken());
        v curr = head;
        while (curr != null) {
            curr.printBefore(pw);
            String text = curr.getText();
            if (text != null) {
                pw.print(text);
            }
            curr.printAfter(pw);
            printTokens(pw, curr.getHiddenAfter());
            curr = curr.getNext();
        }
    }

    /**
     * Looks at the node before tail, follows its h() chain to the last element and checks that
     * element's text for a trailing LF or CR. Returns false when the list is empty, has one node,
     * or that node has no chain.
     */
    public boolean endsWithNewline() {
        if (tail != null) {
            v rv = tail.getPrevious();
            if (rv != null && rv.getHiddenAfter() != null) {
                CommonHiddenStreamToken m = rv.getHiddenAfter();
                CommonHiddenStreamToken lastm = m;
                while (m != null) {
                    lastm = m;
                    m = m.getHiddenAfter();
                }
                return lastm.getText().endsWith("\n") || lastm.getText().endsWith("\r");
            }
        }
        return false;
    }

    /**
     * The non-comment lines: those on which a node of the list starts. White space and comments
     * are hidden tokens, off the list; the end-of-file node is no code. Nodes come in line order.
     */
    public int getNcLineCount() {
        int count = 0;
        int lastLine = 0;
        for (v curr = head; curr != null; curr = curr.getNext()) {
            if (curr.getType() != antlr.Token.EOF_TYPE && curr.getLine() != lastLine) {
                lastLine = curr.getLine();
                count++;
            }
        }
        return count;
    }

    private void printTokens(PrintWriter pw, CommonHiddenStreamToken tok) {
        while (tok != null) {
            pw.print(tok.getText());
            tok = tok.getHiddenAfter();
        }
    }

    private void scanDirectives(CommonHiddenStreamToken tok, InstrumentationState state) {
        while (tok != null) {
            int type = tok.getType();
            // only these token types can carry Clover directives
            if (148 == type || 149 == type) {
                processDirectives(tok, state);
            }
            tok = tok.getHiddenAfter();
        }
    }

    static Class cachedClass;

    /**
     * Turns a missing class into NoClassDefFoundError, so the constructor fails with an Error, not
     * a checked exception; the constructor keeps the result in cachedClass.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
