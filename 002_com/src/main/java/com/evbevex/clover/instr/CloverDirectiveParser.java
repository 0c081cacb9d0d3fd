package com.evbevex.clover.instr;

import antlr.CommonHiddenStreamToken;
import antlr.TokenStreamHiddenTokenFilter;

import com.evbevex.clover.CoverageDataWriter;
import com.evbevex.clover.InstrumentOptions;
import com.evbevex.clover.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Parse Java source containing Clover directives into a stream of tokens.
 */
public class CloverDirectiveParser extends TokenStreamHiddenTokenFilter {

    private static final Logger log = Logger.getInstance();

    /** Comment header delivered at the top of instrumented source. */
    public static final String HEADER =
            "/* $$ This file has been instrumented by Clover 1.3_01#20040709134334656 $$ */";

    /** Prefix to identify a Clover instrumentation directive. */
    private static final String DIRECTIVE_PREFIX = "///CLOVER:";

    /** Instruction to turn Clover instrumentation on. */
    private static final String ON_KEYWORD = "ON";

    /** Instruction to turn Clover instrumentation off. */
    private static final String OFF_KEYWORD = "OFF";

    /** Instruction to insert instrumentation to flush coverage data. */
    private static final String FLUSH_KEYWORD = "FLUSH";

    /** Instruction to use a static inner holder class for the coverage recorder. */
    private static final String USECLASS_KEYWORD = "USECLASS";

    /** Tail of the instrumented token linked list. */
    private u tail = null;

    /** Head of the instrumented token linked list. */
    private u head = null;

    private String sourceName;

    // Public

    public CloverDirectiveParser(String sourceName, antlr.CharScanner lexer) {
        super(lexer);
        this.sourceName = sourceName;
        // The token class is resolved by reflection and cached in tokenClass. If it is missing,
        // the constructor throws NoClassDefFoundError.
        lexer.setTokenObjectClass((tokenClass == null ? (tokenClass = loadClass("com.evbevex.clover.instr.u")) : tokenClass).getName());
        // 147, 148 and 149 equal TokenTypes.WHITESPACE, SL_COMMENT and ML_COMMENT.
        hide(147);
        hide(148);
        hide(149);
    }

    // Private

    private int countNewlines(String block) {
        // Counts line breaks, where "\r\n" counts once and a lone "\r" or "\n" counts once each.
        // For example, "a\r\nb\nc\r" gives 3 and "" gives 0.
        int count = 0;
        for (int i = 0; i < block.length(); i++) {
            if (i < block.length() - 1 && block.charAt(i) == '\r' && block.charAt(i + 1) == '\n') {
                // Skips the "\n" of a "\r\n" pair so it is not counted a second time.
                i++;
                count++;
            } else if (block.charAt(i) == '\r' || block.charAt(i) == '\n') {
                count++;
            }
        }

        return count;
    }

    /**
     * Parse Clover directives from the given token.
     *
     * @param token   Token possibly containing Clover directives
     * @param context Context used for instrumentation
     */
    private void processDirectives(antlr.Token token, InstrumentationContext context) {
        String s = token.getText();
        // A null value leaves the context unchanged.
        if (s == null) {
            return;
        }
        int index = s.indexOf(DIRECTIVE_PREFIX);

        // Starts from the token's line; each directive's line adds the breaks that come before it.
        int currentLine = token.getLine();
        while (index >= 0) {
            // s is cut after each directive, so only breaks since the previous directive are added
            // and none are counted twice.
            currentLine += countNewlines(s.substring(0, index));
            s = s.substring(index + DIRECTIVE_PREFIX.length());
            // Keywords are matched by prefix and case-sensitively, and any text after a keyword is
            // ignored. Several directives in one comment are applied in order.
            if (s.startsWith(ON_KEYWORD)) {
                // Turn Clover instrumentation on
                log.debug(sourceName + ":" + currentLine + ": switching Clover instrumentation ON as per directive");
                context.setEnabled(true);
            } else if (s.startsWith(OFF_KEYWORD)) {
                // Turn Clover instrumentation off
                log.debug(sourceName + ":" + currentLine + ": switching Clover instrumentation OFF as per directive");
                context.setEnabled(false);
            } else if (s.startsWith(FLUSH_KEYWORD)) {
                // Insert a flush into the source
                log.debug(sourceName + ":" + currentLine + ": inserting flush as per directive");
                context.setFlushRequested(true);
            } else if (s.startsWith(USECLASS_KEYWORD)) {
                // Place coverage recorder in a static inner holder class
                log.debug(sourceName + ":" + currentLine + ": using static inner holder class for instrumentation var as per directive");
                // Written to the InstrumentOptions rather than to this context.
                // RecorderFieldFragment reads it to choose the holder-class form.
                context.getSourceContext().useCache = true;
            } else {
                // Unknown directive
                log.warn(sourceName + ":" + currentLine + ": ignoring unknown Clover directive");
            }

            index = s.indexOf(DIRECTIVE_PREFIX);
        }
    }

    /**
     * Retrieve the next token and append it to the linked list of tokens.
     *
     * @return The token from the lexer
     * @throws antlr.TokenStreamException if the lexer could not parse the token
     */
    public antlr.Token nextToken() throws antlr.TokenStreamException {
        // The cast assumes every token is a u; any other token type causes a ClassCastException.
        u token = (u) super.nextToken();
        token.setParser(this);

        // append the token to the linked list of tokens
        if (tail != null) {
            // Advances tail past any tokens linked after it since the last call, so the new token
            // goes at the true end.
            while (tail.getNext() != null) {
                tail = tail.getNext();
            }
            token.setPrevious(tail);
            tail.setNext(token);
        } else {
            // this is the first element
            head = token;
        }
        tail = token;

        return token;
    }

    /**
     * Instruments the token list, applying any Clover directives found along
     * the way.
     *
     * @param markerRegistry Markers available for instrumentation
     * @param instrAppVarLen Initial line value for the instrumentation context
     * @param fileCtx        Coverage context for this file
     * @param ctx            Contextual information to be used in instrumentation
     *                       decisions
     */
    public void instrument(MarkerRegistry markerRegistry, int instrAppVarLen,
                           CoverageDataWriter fileCtx, InstrumentOptions ctx) {
        InstrumentationContext instCtx = new InstrumentationContext();
        instCtx.setSourceContext(ctx);
        instCtx.setFileContext(fileCtx);
        // Line numbering starts at the given value, not at zero.
        instCtx.setLine(instrAppVarLen);

        // Directives in the chain returned by d() are applied before any token, so they govern the
        // first fragments.
        applyDirectives(getInitialHiddenToken(), instCtx);


        u instTok = head;
        boolean instrumented = false;
        while (instTok != null) {
            if (instTok.hasFragments()) {
                instrumented = true;
                // A token's fragments are instrumented before the directives in its i() chain are
                // applied. A directive therefore affects the following tokens, not this one.
                instTok.instrument(instCtx);
            }
            applyDirectives(instTok.getHiddenAfter(), instCtx);

            instTok = instTok.getNext();
        }

        if (instrumented) {
            // Runs only when some token had fragments. The root's fragments stay enabled only if a
            // method hit was instrumented while the context was enabled.
            markerRegistry.getRoot().setInstrumented(instCtx.isMethodMarked());
        }
    }

    /**
     * Write an instrumented version of this file.
     *
     * @param out Where to write instrumented file
     * @throws IOException
     */
    public void writeOutput(Writer out) throws IOException {
        // HEADER is printed without a line break, so it shares a line with what follows. Then come
        // the d() chain and, for each token, its prefix fragments, b() when not null, its suffix
        // fragments and its i() chain.
        PrintWriter pout = new PrintWriter(out);
        pout.print(HEADER);
        writeTokens(pout, getInitialHiddenToken());
        u instTok = head;
        while (instTok != null) {
            instTok.writePrefix(pout);
            String text = instTok.getText();
            if (text != null) {
                pout.print(text);
            }
            instTok.writeSuffix(pout);
            writeTokens(pout, instTok.getHiddenAfter());

            instTok = instTok.getNext();
        }
    }

    /**
     * Returns true if the input stream ended with a newline.
     *
     * @return True if the input ends with a newline, false otherwise
     */
    public boolean endsWithNewline() {
        // Inspects the last element of the i() chain of the token before tail. The result is false
        // when there is no tail, no previous token or no chain; a final "\n" or "\r" gives true.
        boolean noL = false;
        if (tail != null) {
            u lt = tail.getPrevious();
            if (lt != null && lt.getHiddenAfter() != null) {
                CommonHiddenStreamToken token = lt.getHiddenAfter();
                CommonHiddenStreamToken last = token;
                while (token != null) {
                    last = token;
                    token = token.getHiddenAfter();
                }
                noL = (last.getText().endsWith("\n") || last.getText().endsWith("\r"));
            }
        }
        return noL;
    }

    /**
     * Write a token list.
     *
     * @param pout Where to write
     * @param tok  Token to be written
     */
    private void writeTokens(PrintWriter pout, CommonHiddenStreamToken tok) {
        // A null start writes nothing.
        CommonHiddenStreamToken token = tok;
        while (token != null) {
            pout.print(token.getText());
            token = token.getHiddenAfter();
        }
    }

    /**
     * Apply any Clover directives found in the token list.
     *
     * @param token Token list that may contain Clover directives
     * @param ctx   Context to update
     */
    private void applyDirectives(CommonHiddenStreamToken token, InstrumentationContext ctx) {
        while (token != null) {
            int tokenType = token.getType();
            // Only comment tokens are searched for directives.
            if (TokenTypes.ML_COMMENT == tokenType || TokenTypes.SL_COMMENT == tokenType) {
                processDirectives(token, ctx);
            }
            token = token.getHiddenAfter();
        }
    }

    /**
     * Lazily filled cache for loadClass, shared across all parsers.
     */
    static Class tokenClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // The checked exception is rethrown as an Error, so callers need not declare it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
