/*
 * The Java lexer of the instrumenter. It reads the whole source, then hands out one token per
 * call: identifiers and keywords, literals, operators and separators, and (so that the source can
 * be written back unchanged) whitespace and comments as tokens of their own, with the types that
 * TokenTypes gives them (147, 148, 149); the parser hides those. Lines and columns count from 1.
 */
package com.evbevex.clover.instr;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class InstrumentingReader extends CharScanner {

    /** Identifiers and keywords (the parser tells keywords by their text). */
    public static final int IDENT = 4;
    /** Operators and separators. */
    public static final int OPERATOR = 5;
    /** Number literals. */
    public static final int NUMBER = 6;
    /** Character and string literals. */
    public static final int STRING = 7;
    public static final int WHITESPACE = TokenTypes.WHITESPACE;
    public static final int SL_COMMENT = TokenTypes.SL_COMMENT;
    public static final int ML_COMMENT = TokenTypes.ML_COMMENT;

    /**
     * Longest first, so that the first match is the longest operator.
     */
    private static final String[] OPERATORS = {
        ">>>=", "<<=", ">>=", ">>>", "...", "==", "!=", "<=", ">=", "&&", "||", "++", "--",
        "+=", "-=", "*=", "/=", "&=", "|=", "^=", "%=", "<<", ">>", "::", "->",
    };
    private static final String SINGLE_OPERATORS = "(){}[];,.@=><!~?:+-*/&|^%";

    private final String source;
    private int pos = 0;
    private int line = 1;
    private int col = 1;
    private int tokenCount = 0;

    public InstrumentingReader(Reader in) throws IOException {
        // The CharScanner base gets an empty buffer and is used only for makeToken and
        // getFilename; all scanning runs over source and pos.
        super(new CharBuffer(new StringReader("")));
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[8192];
        int n;
        // The whole reader is drained before the first token. The loop ends when read returns -1
        // at end of stream.
        while ((n = in.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        source = sb.toString();
    }

    /**
     * Lines of the source: line terminators plus one.
     */
    public int getLineCount() {
        // This equals the number of line ends plus one only once nextToken has returned EOF.
        // Before that, it counts only the text read so far.
        return line;
    }

    /**
     * Tokens handed out so far, hidden ones included.
     */
    public int getOffset() {
        return tokenCount;
    }

    public Token nextToken() throws TokenStreamException {
        int startLine = line;
        int startCol = col;
        int start = pos;
        int type;
        // At the end, every further call returns another EOF token at the same line and column and
        // leaves tokenCount unchanged.
        if (pos >= source.length()) {
            Token eof = makeToken(Token.EOF_TYPE);
            eof.setLine(line);
            eof.setColumn(col);
            return eof;
        }
        char c = source.charAt(pos);
        if (c == ' ' || c == '\t' || c == '\f' || c == '\r' || c == '\n' || c == '\u001a') {
            while (pos < source.length() && " \t\f\r\n\u001a".indexOf(source.charAt(pos)) >= 0) {
                pos++;
            }
            type = WHITESPACE;
        } else if (source.startsWith("//", pos)) {
            // The line end is not part of the comment; it starts the next whitespace token.
            while (pos < source.length() && source.charAt(pos) != '\n' && source.charAt(pos) != '\r') {
                pos++;
            }
            type = SL_COMMENT;
        } else if (source.startsWith("/*", pos)) {
            int end = source.indexOf("*/", pos + 2);
            if (end < 0) {
                throw error("unterminated comment", startLine, startCol);
            }
            pos = end + 2;
            type = ML_COMMENT;
        } else if (Character.isJavaIdentifierStart(c)) {
            while (pos < source.length() && Character.isJavaIdentifierPart(source.charAt(pos))) {
                pos++;
            }
            type = IDENT;
        } else if (Character.isDigit(c) || (c == '.' && pos + 1 < source.length() && Character.isDigit(source.charAt(pos + 1)))) {
            boolean hex = source.startsWith("0x", pos) || source.startsWith("0X", pos);
            pos++;
            while (pos < source.length()) {
                char d = source.charAt(pos);
                char p = source.charAt(pos - 1);
                // Letters, digits, '_' and '.' are taken greedily, so suffixes, hex digits and
                // separators stay in one token: "0x1F_FFL" is one token.
                if (Character.isLetterOrDigit(d) || d == '_' || d == '.') {
                    pos++;
                } else if ((d == '+' || d == '-') && (hex ? (p == 'p' || p == 'P') : (p == 'e' || p == 'E'))) {
                    pos++;
                } else {
                    break;
                }
            }
            type = NUMBER;
        } else if (c == '"' || c == '\'') {
            pos++;
            while (true) {
                // A literal may not cross a line end or run off the end of the source.
                if (pos >= source.length() || source.charAt(pos) == '\n' || source.charAt(pos) == '\r') {
                    throw error("unterminated " + (c == '"' ? "string" : "character") + " literal", startLine, startCol);
                }
                char d = source.charAt(pos++);
                // A backslash skips the next character, so \" does not close the literal. A
                // backslash at the very end moves pos past the length, which the check above then
                // reports as unterminated.
                if (d == '\\') {
                    pos++;
                } else if (d == c) {
                    break;
                }
            }
            type = STRING;
        } else {
            type = OPERATOR;
            // Because the longest entries come first, "a>>=b" yields ">>=" rather than ">>".
            // MarkerCollector.typeArguments counts a ">>" token as two closing brackets.
            for (int i = 0; i < OPERATORS.length; i++) {
                if (source.startsWith(OPERATORS[i], pos)) {
                    pos += OPERATORS[i].length();
                    break;
                }
            }
            // pos unchanged means no multi-character operator matched.
            if (pos == start) {
                if (SINGLE_OPERATORS.indexOf(c) < 0) {
                    throw error("unexpected character '" + c + "'", startLine, startCol);
                }
                pos++;
            }
        }
        String text = source.substring(start, pos);
        // The token takes its start line and column; line and col then point just past it.
        advance(text);
        Token tok = makeToken(type);
        tok.setText(text);
        tok.setLine(startLine);
        tok.setColumn(startCol);
        tokenCount++;
        return tok;
    }

    /**
     * Moves line and column past text; CR LF is one line end.
     */
    private void advance(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A CR counts as a line end only when no LF follows it, so "\r\n" adds one line and a
            // lone "\r" adds one too.
            if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
                line++;
                col = 1;
            } else if (c != '\r') {
                // A tab counts as one column, like any other character except CR.
                col++;
            }
        }
    }

    private TokenStreamException error(String message, int line, int column) {
        // The exception is wrapped because nextToken may throw only TokenStreamException.
        // MarkerCollector.walk unwraps it to report the file, line and column.
        return new TokenStreamRecognitionException(new RecognitionException(message, getFilename(), line, column));
    }
}
