/*
 * The Java recognizer of the instrumenter: a recursive-descent parser over the real tokens that
 * InstrumentingParser hands out (whitespace and comments are hidden there). It follows the
 * structure of a compilation unit (package, imports, classes, interfaces, enums and annotation
 * types, nested, local and anonymous classes, methods, constructors, initializers and statements)
 * and skips over expressions by bracket depth, looking inside them only for anonymous class bodies
 * and for the conditions of ?: operators. What it finds goes into FileMarkers, and the pieces of
 * inserted code are hung on the tokens (v): a class piece and a recorder declaration per top-level
 * type, a method entry count, a count before each statement, and true/false counts around the
 * conditions of if, while, do, for and ?:; each element carries the block context flags of the
 * blocks it lies in (initializers, methods, constructors, statement blocks, deprecated members).
 * Language levels: 'assert' is a keyword from 1.4 on, 'enum' from 1.5; generics and annotations
 * are read at every level.
 */
package com.evbevex.clover.instr;

import antlr.CommonHiddenStreamToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import com.evbevex.clover.InstrumentOptions;
import com.evbevex.clover.context.ContextFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarkerCollector {

    private static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] {
        "abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
        "default", "do", "double", "else", "extends", "final", "finally", "float", "for", "goto", "if",
        "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package",
        "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch",
        "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while",
        "true", "false", "null"}));
    private static final Set MODIFIERS = new HashSet(Arrays.asList(new String[] {
        "public", "protected", "private", "static", "abstract", "final", "native", "synchronized",
        "transient", "volatile", "strictfp"}));
    private static final Set ASSIGNMENTS = new HashSet(Arrays.asList(new String[] {
        "=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>=", ">>>="}));

    private final InstrumentingParser parser;
    private final FileMarkers fileMarkers;
    private final String fileName;
    private final boolean assertKeyword;
    private final boolean enumKeyword;

    /**
     * The real tokens, the last one EOF; p is the index of the next one.
     */
    private final List tokens = new ArrayList();
    private int p = 0;

    /** The top-level type being read; everything inside it counts into its recorder. */
    private v.TypeRecord type;
    private int typeCount = 0;
    /** Block context flags (ContextFlags bits) of the blocks being read, given to each element. */
    private int ctx = 0;

    public MarkerCollector(InstrumentingParser parser, InstrumentOptions options, FileMarkers fileMarkers) {
        this.parser = parser;
        this.fileMarkers = fileMarkers;
        this.fileName = fileMarkers.getSource() == null ? "" : fileMarkers.getSource().getPath();
        // 'assert' is a keyword from the 1.4 level on (options.debug), 'enum' from 1.5 (options.quiet).
        this.assertKeyword = options.debug || options.quiet;
        this.enumKeyword = options.quiet;
    }

    public void walk() throws RecognitionException, TokenStreamException {
        try {
            v t;
            do {
                t = (v) parser.nextToken();
                tokens.add(t);
            } while (t.getType() != Token.EOF_TYPE);
        } catch (TokenStreamRecognitionException e) {
            throw error(e.recog.getMessage(), e.recog.getLine(), e.recog.getColumn());
        }
        compilationUnit();
    }

    // Token access

    private v LT(int k) {
        int i = p + k - 1;
        if (i < 0) {
            return null;
        }
        return (v) tokens.get(Math.min(i, tokens.size() - 1));
    }

    private String la(int k) {
        v t = LT(k);
        if (t == null || t.getType() == Token.EOF_TYPE) {
            return "";
        }
        return t.getType() == InstrumentingReader.STRING ? "\"\"" : t.getText();
    }

    private boolean is(String text) {
        return la(1).equals(text);
    }

    private boolean atEOF() {
        return LT(1).getType() == Token.EOF_TYPE;
    }

    private v consume() throws RecognitionException {
        if (atEOF()) {
            throw error("unexpected end of file");
        }
        return (v) tokens.get(p++);
    }

    private v match(String text) throws RecognitionException {
        if (!is(text)) {
            throw error("'" + text + "' expected");
        }
        return consume();
    }

    private boolean isIdent(int k) {
        v t = LT(k);
        return t.getType() == InstrumentingReader.IDENT && !KEYWORDS.contains(t.getText())
                && !(enumKeyword && "enum".equals(t.getText())) && !(assertKeyword && "assert".equals(t.getText()));
    }

    private v matchIdent() throws RecognitionException {
        if (!isIdent(1)) {
            throw error("identifier expected");
        }
        return consume();
    }

    private RecognitionException error(String message) {
        v t = LT(1);
        String found = t.getType() == Token.EOF_TYPE ? "end of file" : "'" + t.getText() + "'";
        return error(message + ", found " + found, t.getLine(), t.getColumn());
    }

    private RecognitionException error(String message, int line, int column) {
        return new RecognitionException(fileName + ":" + line + ":" + column + ": syntax error: " + message,
                fileName, line, column);
    }

    // Compilation unit and types

    private void compilationUnit() throws RecognitionException {
        int save = p;
        modifiers();
        if (is("package")) {
            consume();
            StringBuffer name = new StringBuffer(matchIdent().getText());
            while (is(".")) {
                consume();
                name.append('.').append(matchIdent().getText());
            }
            match(";");
            fileMarkers.setPackageName(name.toString());
        } else {
            p = save;
        }
        while (is("import")) {
            while (!is(";")) {
                consume();
            }
            consume();
        }
        while (!atEOF()) {
            if (is(";")) {
                consume();
            } else {
                typeDeclaration(true);
            }
        }
    }

    private void modifiers() throws RecognitionException {
        while (true) {
            if (is("@") && !la(2).equals("interface")) {
                consume();
                matchIdent();
                while (is(".")) {
                    consume();
                    matchIdent();
                }
                if (is("(")) {
                    group(false);
                }
            } else if (MODIFIERS.contains(la(1))) {
                consume();
            } else {
                return;
            }
        }
    }

    private boolean atTypeKeyword() {
        return is("class") || is("interface") || (is("@") && la(2).equals("interface")) || (enumKeyword && is("enum"));
    }

    /**
     * Modifiers already read; first is the type's first token.
     */
    private void typeDeclaration(boolean topLevel) throws RecognitionException {
        v first = LT(1);
        int start = p;
        modifiers();
        int outerCtx = ctx;
        ctx |= deprecated(start);
        if (!atTypeKeyword()) {
            throw error("class, interface or enum expected");
        }
        boolean isEnum = is("enum");
        boolean isInterface = is("interface") || is("@");
        if (is("@")) {
            consume();
        }
        consume();
        v name = matchIdent();
        v.TypeRecord outer = type;
        v.TypeRecord record = null;
        if (topLevel) {
            record = new v.TypeRecord(name.getText(), fileMarkers.getPackageName(), isInterface, isEnum,
                    first.getLine(), typeCount++, fileMarkers.getChanges());
            first.addBefore(new v.ClassPiece(record));
            type = record;
        }
        while (!is("{")) {
            if (is("<")) {
                typeArguments();
            } else {
                consume();
            }
        }
        v lbrace = consume();
        if (isEnum) {
            enumBody(record);
        } else {
            if (record != null) {
                lbrace.addAfter(new v.RecorderPiece(record, false));
            }
            classBody();
        }
        type = outer;
        ctx = outerCtx;
    }

    /**
     * Members up to and including the closing brace; the opening one is read.
     */
    private v classBody() throws RecognitionException {
        while (!is("}")) {
            member();
        }
        return consume();
    }

    private void enumBody(v.TypeRecord record) throws RecognitionException {
        while (!is(";") && !is("}")) {
            modifiers();
            matchIdent();
            if (is("(")) {
                group();
            }
            if (is("{")) {
                consume();
                classBody();
            }
            if (is(",")) {
                consume();
            } else if (!is(";") && !is("}")) {
                throw error("',', ';' or '}' expected");
            }
        }
        if (is(";")) {
            v semi = consume();
            if (record != null) {
                semi.addAfter(new v.RecorderPiece(record, false));
            }
            classBody();
        } else {
            if (record != null) {
                LT(1).addBefore(new v.RecorderPiece(record, true));
            }
            consume();
        }
    }

    private void member() throws RecognitionException {
        if (is(";")) {
            consume();
            return;
        }
        int outer = ctx;
        if (is("{") || (is("static") && la(2).equals("{"))) {
            ctx |= is("static") ? ContextFlags.STATIC : ContextFlags.INSTANCE;
            if (is("static")) {
                consume();
            }
            block();
            ctx = outer;
            return;
        }
        v first = LT(1);
        int start = p;
        modifiers();
        ctx |= deprecated(start);
        declaration(first);
        ctx = outer;
    }

    /**
     * A member type, field, method or constructor after its modifiers.
     */
    private void declaration(v first) throws RecognitionException {
        if (atTypeKeyword()) {
            typeDeclaration(false);
            return;
        }
        if (is("<")) {
            typeArguments();
        }
        boolean constructor = isIdent(1) && la(2).equals("(");
        if (!constructor) {
            type();
        }
        matchIdent();
        if (!is("(")) {
            // fields: declarators and initializers up to ';'
            expression(new String[] {";"}, false);
            match(";");
            return;
        }
        group(false);
        while (is("[")) {
            consume();
            match("]");
        }
        if (is("throws")) {
            while (!is("{") && !is(";")) {
                consume();
            }
        }
        if (is("default")) {
            consume();
            expression(new String[] {";"}, false);
        }
        if (is(";")) {
            consume();
            return;
        }
        methodBody(first, LT(0), constructor);
    }

    private void type() throws RecognitionException {
        if (LT(1).getType() != InstrumentingReader.IDENT) {
            throw error("type expected");
        }
        consume();
        while (true) {
            if (is("<")) {
                typeArguments();
            } else if (is(".") && LT(2).getType() == InstrumentingReader.IDENT) {
                consume();
                consume();
            } else {
                break;
            }
        }
        while (is("[")) {
            consume();
            match("]");
        }
    }

    /**
     * Skips &lt;...&gt;, counting '>>' and '>>>' as two and three closing brackets.
     */
    private void typeArguments() throws RecognitionException {
        int depth = 0;
        do {
            String t = la(1);
            if (t.equals("<")) {
                depth++;
            } else if (t.equals(">")) {
                depth--;
            } else if (t.equals(">>")) {
                depth -= 2;
            } else if (t.equals(">>>")) {
                depth -= 3;
            } else if (t.equals(";") || t.equals("{") || t.equals("}")) {
                throw error("'>' expected");
            }
            consume();
        } while (depth > 0);
    }

    private void methodBody(v first, v middle, boolean constructor) throws RecognitionException {
        v lbrace = match("{");
        int outer = ctx;
        ctx |= constructor ? ContextFlags.CONSTRUCTOR : ContextFlags.METHOD;
        v.MethodPiece entry = new v.MethodPiece(type, first.getLine(), ctx);
        v anchor = lbrace;
        if (constructor && isConstructorCall()) {
            expression(new String[] {";"}, true);
            anchor = match(";");
        }
        anchor.addAfter(entry);
        while (!is("}")) {
            blockStatement();
        }
        v rbrace = consume();
        ctx = outer;
        fileMarkers.addMethodMarker(first, middle, rbrace);
    }

    /**
     * this(...) or super(...) (also outer.super(...)) as the first statement of a constructor.
     */
    private boolean isConstructorCall() {
        if ((is("this") || is("super")) && la(2).equals("(")) {
            return true;
        }
        int depth = 0;
        for (int k = 1; ; k++) {
            String t = la(k);
            if (t.length() == 0 || (depth == 0 && (t.equals(";") || t.equals("{") || t.equals("}")))) {
                return false;
            }
            if (t.equals("(") || t.equals("[")) {
                depth++;
            } else if (t.equals(")") || t.equals("]")) {
                depth--;
            } else if (depth == 0 && t.equals(".") && la(k + 1).equals("super") && la(k + 2).equals("(")) {
                return true;
            }
        }
    }

    // Statements

    private void block() throws RecognitionException {
        match("{");
        while (!is("}")) {
            blockStatement();
        }
        consume();
    }

    private void blockStatement() throws RecognitionException {
        int save = p;
        modifiers();
        if (atTypeKeyword()) {
            p = save;
            typeDeclaration(false);
            return;
        }
        p = save;
        statement(false, true);
    }

    /**
     * @param braces the statement is the body of an if, else or loop and gets braces when counted
     * @param count  the statement is counted (not the statement a label stands on)
     */
    private void statement(boolean braces, boolean count) throws RecognitionException {
        if (is("{")) {
            block();
            return;
        }
        if (is(";")) {
            consume();
            return;
        }
        v first = LT(1);
        String t = la(1);
        int outer = ctx;
        // A statement that opens a block (if, while, do, for, switch, try, synchronized, assert)
        // lies in it with its conditions and body; else, catch and finally bodies lie in their own.
        int own = ctx |= t.equals("synchronized") ? ContextFlags.SYNC
                : KEYWORDS.contains(t) || (assertKeyword && t.equals("assert")) ? ContextFlags.flagFor(t) : 0;
        if (t.equals("if")) {
            consume();
            condition();
            statement(true, true);
            if (is("else")) {
                consume();
                ctx = outer | ContextFlags.ELSE;
                statement(true, true);
            }
        } else if (t.equals("while")) {
            consume();
            condition();
            statement(true, true);
        } else if (t.equals("do")) {
            consume();
            statement(true, true);
            match("while");
            condition();
            match(";");
        } else if (t.equals("for")) {
            consume();
            forControl();
            statement(true, true);
        } else if (t.equals("try")) {
            consume();
            block();
            while (is("catch")) {
                consume();
                group();
                ctx = outer | ContextFlags.CATCH;
                block();
            }
            if (is("finally")) {
                consume();
                ctx = outer | ContextFlags.FINALLY;
                block();
            }
        } else if (t.equals("switch")) {
            consume();
            group();
            match("{");
            while (!is("}")) {
                if (is("case")) {
                    consume();
                    expression(new String[] {":"}, false);
                    match(":");
                } else if (is("default") && la(2).equals(":")) {
                    consume();
                    consume();
                } else {
                    blockStatement();
                }
            }
            consume();
        } else if (t.equals("synchronized")) {
            consume();
            group();
            block();
        } else if (t.equals("return") || t.equals("throw")) {
            consume();
            expression(new String[] {";"}, true);
            match(";");
        } else if (t.equals("break") || t.equals("continue")) {
            consume();
            if (isIdent(1)) {
                consume();
            }
            match(";");
        } else if (assertKeyword && t.equals("assert")) {
            consume();
            expression(new String[] {";", ":"}, true);
            if (is(":")) {
                consume();
                expression(new String[] {";"}, true);
            }
            match(";");
        } else if (isIdent(1) && la(2).equals(":")) {
            consume();
            consume();
            statement(false, false);
        } else if (t.equals("else") || t.equals("case") || t.equals("catch") || t.equals("finally")
                || t.equals(")") || t.equals("]") || t.equals("}")) {
            throw error("statement expected");
        } else {
            // expression statement or local variable declaration
            expression(new String[] {";"}, true);
            match(";");
        }
        ctx = outer;
        if (count) {
            v last = LT(0);
            v.StatementPiece piece = new v.StatementPiece(type, braces, own);
            first.addBeforeFirst(piece);
            if (braces) {
                last.addAfter(new v.BracePiece(piece));
            }
            fileMarkers.addMarker(first, last);
        }
    }

    /**
     * ( condition ), counted as a branch.
     */
    private void condition() throws RecognitionException {
        match("(");
        v start = LT(1);
        expression(new String[] {")"}, true);
        branch(start, LT(0));
        match(")");
    }

    private void forControl() throws RecognitionException {
        match("(");
        if (isForEach()) {
            expression(new String[] {":"}, true);
            match(":");
            expression(new String[] {")"}, true);
        } else {
            expression(new String[] {";"}, true);
            match(";");
            if (!is(";")) {
                v start = LT(1);
                expression(new String[] {";"}, true);
                branch(start, LT(0));
            }
            match(";");
            expression(new String[] {")"}, true);
        }
        match(")");
    }

    private boolean isForEach() {
        int depth = 0;
        int questions = 0;
        for (int k = 1; ; k++) {
            String t = la(k);
            if (t.length() == 0) {
                return false;
            }
            if (t.equals("(") || t.equals("[") || t.equals("{")) {
                depth++;
            } else if (t.equals(")") || t.equals("]") || t.equals("}")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (depth == 0 && t.equals(";")) {
                return false;
            } else if (depth == 0 && t.equals("?") && !isWildcardAt(k)) {
                questions++;
            } else if (depth == 0 && t.equals(":")) {
                if (questions == 0) {
                    return true;
                }
                questions--;
            }
        }
    }

    /**
     * Counts the condition from start to end, unless it is the literal true or false (a loop on a
     * constant must stay one, or the compiler's reachability rules change).
     */
    private void branch(v start, v end) {
        if (start == end && ("true".equals(start.getText()) || "false".equals(start.getText()))) {
            return;
        }
        if (start.getType() == Token.EOF_TYPE || type == null) {
            return;
        }
        v.BranchPiece piece = new v.BranchPiece(type, ctx);
        start.addBefore(piece);
        end.addAfter(new v.BranchEndPiece(piece));
    }

    /**
     * DEPRECATED when the modifiers from token start on hold @Deprecated, or a doc comment before
     * them holds @deprecated; 0 otherwise.
     */
    private int deprecated(int start) {
        for (int i = start + 1; i < p; i++) {
            String prev = ((v) tokens.get(i - 1)).getText();
            if ("Deprecated".equals(((v) tokens.get(i)).getText()) && (prev.equals("@") || prev.equals("."))) {
                return ContextFlags.DEPRECATED;
            }
        }
        for (CommonHiddenStreamToken h = ((v) tokens.get(start)).getHiddenBefore(); h != null; h = h.getHiddenBefore()) {
            if (h.getText().startsWith("/**") && h.getText().indexOf("@deprecated") >= 0) {
                return ContextFlags.DEPRECATED;
            }
        }
        return 0;
    }

    // Expressions

    /**
     * The group from '(' or '[' to the matching bracket.
     */
    private void group() throws RecognitionException {
        group(true);
    }

    private void group(boolean inCode) throws RecognitionException {
        String open = la(1);
        String close = open.equals("(") ? ")" : open.equals("[") ? "]" : "}";
        consume();
        expression(new String[] {close}, inCode);
        match(close);
    }

    /**
     * Skips an expression up to one of the stop tokens at this bracket depth (not read). In code
     * (inCode) the condition of each ?: is counted as a branch: it runs from the last ',', ':',
     * '?', assignment or opening bracket before the '?'. Anonymous class bodies are read as
     * class bodies.
     */
    private void expression(String[] stops, boolean inCode) throws RecognitionException {
        v conditionStart = LT(1);
        while (true) {
            if (atEOF()) {
                throw error("'" + stops[0] + "' expected");
            }
            String t = la(1);
            for (int i = 0; i < stops.length; i++) {
                if (t.equals(stops[i])) {
                    return;
                }
            }
            if (t.equals("(") || t.equals("[") || t.equals("{")) {
                // groups, and array initializers
                consume();
                expression(new String[] {t.equals("(") ? ")" : t.equals("[") ? "]" : "}"}, inCode);
                consume();
            } else if (t.equals(")") || t.equals("]") || t.equals("}") || t.equals(";")) {
                throw error("'" + stops[0] + "' expected");
            } else if (t.equals(".") && la(2).equals("<")) {
                consume();
                typeArguments();
            } else if (t.equals("new")) {
                consume();
                creator(inCode);
            } else if (t.equals("?") && !isWildcard()) {
                if (inCode && conditionStart != LT(1)) {
                    branch(conditionStart, LT(0));
                }
                consume();
                conditionStart = LT(1);
            } else if (t.equals(",") || t.equals(":") || ASSIGNMENTS.contains(t)) {
                consume();
                conditionStart = LT(1);
            } else {
                consume();
            }
        }
    }

    /**
     * After 'new': the type, then arguments and an anonymous class body, or dimensions (left to
     * expression, with any array initializer).
     */
    private void creator(boolean inCode) throws RecognitionException {
        if (is("<")) {
            typeArguments();
        }
        while (true) {
            if (is("<")) {
                typeArguments();
            } else if (is(".") || is("@") || LT(1).getType() == InstrumentingReader.IDENT) {
                consume();
            } else {
                break;
            }
        }
        if (is("(")) {
            group(inCode);
            if (is("{")) {
                consume();
                classBody();
            }
        }
    }

    private boolean isWildcard() {
        return isWildcardAt(1);
    }

    private boolean isWildcardAt(int k) {
        String prev = la(k - 1);
        String next = la(k + 1);
        return prev.equals("<") || prev.equals(",") || next.equals(">") || next.equals(">>") || next.equals(">>>")
                || next.equals(",") || next.equals("extends") || (next.equals("super") && !la(k + 2).equals("."));
    }
}
