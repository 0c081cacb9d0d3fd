/*
 * Token and list node of the instrumenter. The lexer creates every token as a v (the parser hands
 * the class over by name), InstrumentingParser links the real tokens into a doubly linked list,
 * and MarkerCollector hangs pieces of inserted code on them. instrument lets each piece register
 * its element with the database and choose its text; printBefore and printAfter write that text
 * around the token's own text, so the source itself comes out unchanged.
 */
package com.evbevex.clover.instr;

import antlr.CommonHiddenStreamToken;

import com.evbevex.clover.InstrumentOptions;

import dalmetra.CoverageDatabase;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class v extends CommonHiddenStreamToken {

    private v next;
    private v previous;
    private InstrumentingParser parser;

    /**
     * Pieces written before and after the token text, in the order they were added.
     */
    private List before;
    private List after;

    /**
     * Context indexes (method and statement contexts share one index space) given to the
     * elements that start at this token.
     */
    private BitSet contexts = new BitSet();

    public v() {
    }

    public v getNext() {
        return next;
    }

    public void setNext(v next) {
        this.next = next;
    }

    public v getPrevious() {
        return previous;
    }

    public void setPrevious(v previous) {
        this.previous = previous;
    }

    public InstrumentingParser getParser() {
        return parser;
    }

    public void setParser(InstrumentingParser parser) {
        this.parser = parser;
    }

    public void addContext(int type, int index) {
        contexts.set(index);
    }

    public BitSet getContexts() {
        return contexts;
    }

    public void addBefore(Piece piece) {
        if (before == null) {
            before = new ArrayList();
        }
        before.add(piece);
    }

    public void addBeforeFirst(Piece piece) {
        addBefore(piece);
        before.remove(before.size() - 1);
        before.add(0, piece);
    }

    public void addAfter(Piece piece) {
        if (after == null) {
            after = new ArrayList();
        }
        after.add(piece);
    }

    public boolean isInstrumentable() {
        return before != null || after != null;
    }

    /**
     * Before pieces are instrumented ahead of after pieces, the order they are written in.
     */
    public void instrument(InstrumentationState state) {
        if (before != null) {
            for (int i = 0; i < before.size(); i++) {
                ((Piece) before.get(i)).instrument(this, state);
            }
        }
        if (after != null) {
            for (int i = 0; i < after.size(); i++) {
                ((Piece) after.get(i)).instrument(this, state);
            }
        }
    }

    public void printBefore(PrintWriter out) {
        print(before, out);
    }

    public void printAfter(PrintWriter out) {
        print(after, out);
    }

    private static void print(List pieces, PrintWriter out) {
        if (pieces != null) {
            for (int i = 0; i < pieces.size(); i++) {
                String text = ((Piece) pieces.get(i)).getText();
                if (text != null) {
                    out.print(text);
                }
            }
        }
    }

    // Inserted code

    /**
     * One piece of inserted code. instrument decides whether the piece is written (directives,
     * options) and registers its element; getText is asked when the file is written.
     */
    public abstract static class Piece {
        public abstract void instrument(v node, InstrumentationState state);

        public abstract String getText();
    }

    /**
     * A top-level type: it holds the recorder that the elements inside it count into, and it is
     * registered as one class in the database (nested, local and anonymous classes count into
     * the top-level type that holds them, so a class's elements stay together in slot order).
     */
    public static class TypeRecord {
        String name;
        String pkg;
        boolean isInterface;
        boolean isEnum;
        int startLine;
        int number;
        int classId = -1;
        boolean used;
        String recorderName;
        String declaration;
        FileMarkers.Changes changes;

        TypeRecord(String name, String pkg, boolean isInterface, boolean isEnum, int startLine, int number, FileMarkers.Changes changes) {
            this.name = name;
            this.pkg = pkg;
            this.isInterface = isInterface;
            this.isEnum = isEnum;
            this.startLine = startLine;
            this.number = number;
            this.changes = changes;
        }

        /**
         * An enum's constants are built before any plain field is set, so an enum always uses the
         * holder class.
         */
        boolean usesHolder(InstrumentOptions options) {
            return options.useCache || isEnum;
        }
    }

    /**
     * Registers the top-level type when it is reached; written at the type's first token.
     */
    public static class ClassPiece extends Piece {
        private final TypeRecord type;

        ClassPiece(TypeRecord type) {
            this.type = type;
        }

        public void instrument(v node, InstrumentationState state) {
            CoverageDatabase db = state.getTargetFile();
            String base = "__CLR" + state.getStartOffset() + "_" + type.number;
            type.recorderName = type.usesHolder(state.getOptions()) ? base + ".R" : base;
            state.setInstanceName(type.recorderName);
            type.classId = db.addClass(state.getStartOffset(), 0, node.getContexts(), type.pkg,
                    type.name, type.isInterface, type.startLine);
            type.declaration = recorderDeclaration(type, state);
        }

        public String getText() {
            return null;
        }
    }

    /**
     * The recorder field (or holder class) at the start of a top-level type body. It is written
     * only when something in the type was instrumented.
     */
    public static class RecorderPiece extends Piece {
        private final TypeRecord type;
        /** an enum body with no ';' after its constants needs one before a member */
        private final boolean needsSemicolon;

        RecorderPiece(TypeRecord type, boolean needsSemicolon) {
            this.type = type;
            this.needsSemicolon = needsSemicolon;
        }

        public void instrument(v node, InstrumentationState state) {
        }

        public String getText() {
            if (!type.used || type.declaration == null || !type.changes.isChanged()) {
                return null;
            }
            return (needsSemicolon ? ";" : "") + type.declaration;
        }
    }

    /**
     * The text 002's RecorderFieldFragment writes, with the runtime's real class names.
     */
    static String recorderDeclaration(TypeRecord type, InstrumentationState state) {
        InstrumentOptions options = state.getOptions();
        String extraargs = "";
        if (options.threadCount == 1 || options.threadCount == 2) {
            extraargs = "," + options.maxLines;
            if (options.threadCount == 2) {
                extraargs = extraargs + ", true";
            }
        }
        CoverageDatabase db = state.getTargetFile();
        String path = new File(db.getPath()).getAbsolutePath();
        String factory = "dalmetra.CoverageDatabase.getRecorder(" + toCharArrayLiteral(path) + "," + db.getStartTime() + "L" + extraargs + ")";
        String rName = type.recorderName;
        if (type.usesHolder(options)) {
            String cName = rName.substring(0, rName.lastIndexOf('.'));
            String fName = rName.substring(rName.lastIndexOf('.') + 1);
            return "static class " + cName + "{" +
                    "static dalmetra.Recorder " + fName + ";" +
                    "static{try{if(" + dalmetra.CloverVersionInfo.getBuildMagic() + "L!=dalmetra.CloverVersionInfo.getBuildMagic())" +
                    "{java.lang.System.err.println(\"" +
                    "[CLOVER] WARNING: The Clover version used in instrumentation does not match the runtime version." +
                    " You need to run instrumented classes against the same version of Clover that you instrumented with." +
                    "\");}" +
                    fName + " = " + factory + ";" +
                    "}catch (Throwable t) {java.lang.System.err.println(\"" +
                    "[CLOVER] FATAL ERROR: Clover could not be initialised. Are you sure you have Clover in the runtime classpath?" +
                    " (\"+t.getClass()+\":\"+ t.getMessage()+\")\");}}}";
        }
        return "public static dalmetra.Recorder " + rName + " = " + factory + ";";
    }

    static String toCharArrayLiteral(String s) {
        StringBuffer r = new StringBuffer("new char[] {");
        for (int i = 0; i < s.length(); i++) {
            r.append((int) s.charAt(i));
            if (i + 1 < s.length()) {
                r.append(",");
            }
        }
        r.append("}");
        return r.toString();
    }

    /**
     * Base of the counting pieces: decides once, from the directives and the options, whether
     * the element is instrumented, and remembers the text.
     */
    abstract static class CountPiece extends Piece {
        final TypeRecord type;
        /** block context flags (ContextFlags bits) of the blocks the element lies in */
        final int flags;
        boolean active;
        String text;

        CountPiece(TypeRecord type, int flags) {
            this.type = type;
            this.flags = flags;
        }

        boolean enter(InstrumentationState state, boolean included) {
            active = state.isEnabled() && included && type.classId >= 0;
            if (active) {
                type.used = true;
                state.markFinished();
            }
            return active;
        }

        /**
         * A pending FLUSH directive is written before the next counted method or statement.
         */
        String flushText(InstrumentationState state) {
            if (state.isFlushing()) {
                state.setFlushing(false);
                return type.recorderName + ".flush();";
            }
            return "";
        }

        public String getText() {
            return active ? text : null;
        }
    }

    /**
     * Method entry: written after the body's '{' (or after a constructor's this/super call).
     */
    public static class MethodPiece extends CountPiece {
        private final int line;

        MethodPiece(TypeRecord type, int line, int flags) {
            super(type, flags);
            this.line = line;
        }

        public void instrument(v node, InstrumentationState state) {
            if (enter(state, state.getOptions().includeMethods)) {
                int slot = state.getTargetFile().addMethod(state.getStartOffset(), type.classId, line, node.getContexts(), flags);
                text = flushText(state) + type.recorderName + ".M[" + slot + "]++;";
                if (state.getOptions().threadCount == 1) {
                    // the interval flush policy writes when the interval has passed
                    text = text + type.recorderName + ".maybeFlush();";
                }
            }
        }
    }

    /**
     * Statement: written before the statement's first token. A statement that is the body of
     * an if, else or loop without braces gets braces around it (the closing one is a BracePiece).
     */
    public static class StatementPiece extends CountPiece {
        private final boolean braces;

        StatementPiece(TypeRecord type, boolean braces, int flags) {
            super(type, flags);
            this.braces = braces;
        }

        public void instrument(v node, InstrumentationState state) {
            if (enter(state, state.getOptions().includeStatements)) {
                int slot = state.getTargetFile().addStatement(state.getStartOffset(), type.classId, node.getLine(),
                        node.getContexts(), node.getColumn(), flags);
                text = (braces ? "{" : "") + flushText(state) + type.recorderName + ".S[" + slot + "]++;";
            }
        }
    }

    /**
     * Closes the braces a StatementPiece opened; written only when that piece was.
     */
    public static class BracePiece extends Piece {
        private final StatementPiece open;

        BracePiece(StatementPiece open) {
            this.open = open;
        }

        public void instrument(v node, InstrumentationState state) {
        }

        public String getText() {
            return open.active ? "}" : null;
        }
    }

    /**
     * Branch condition: the prefix before its first token counts nothing; the suffix after its
     * last token (a BranchEndPiece) adds the true and false counts:
     * (((cond)) &amp;&amp; ++R.T[n]!=0 || ++R.F[n]==0). The value of cond is unchanged.
     */
    public static class BranchPiece extends CountPiece {
        private String suffix;

        BranchPiece(TypeRecord type, int flags) {
            super(type, flags);
        }

        public void instrument(v node, InstrumentationState state) {
            if (enter(state, state.getOptions().includeBranches)) {
                int slot = state.getTargetFile().addConditional(state.getStartOffset(), type.classId, flags, node.getContexts(),
                        node.getLine(), node.getColumn(), true);
                text = "(((";
                suffix = ")) && ++" + type.recorderName + ".T[" + slot + "]!=0 || ++" + type.recorderName + ".F[" + slot + "]==0)";
            }
        }
    }

    /**
     * Closes a branch condition; written only when its BranchPiece was.
     */
    public static class BranchEndPiece extends Piece {
        private final BranchPiece open;

        BranchEndPiece(BranchPiece open) {
            this.open = open;
        }

        public void instrument(v node, InstrumentationState state) {
        }

        public String getText() {
            return open.active ? open.suffix : null;
        }
    }
}
