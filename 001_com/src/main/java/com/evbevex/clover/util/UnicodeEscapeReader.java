package com.evbevex.clover.util;

import com.evbevex.clover.Logger;

import java.io.CharArrayWriter;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class UnicodeEscapeReader extends FilterReader {

    private Logger errors = Logger.getInstance();
    private int pendingCount = 0;
    private char[] pendingChars;
    private boolean hasPendingChar = false;
    private int nextChar;
    private int backslashRun = 0;

    public UnicodeEscapeReader(Reader reader) {
        super(reader);
    }

    /**
     * A reset on the wrapped reader would not rewind the lookahead and replay state kept in this
     * reader.
     */
    public boolean markSupported() {
        return false;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        // Built on the single-character read, so bulk reads decode escapes the same way; returns
        // -1 only when no character was read.
        for (int i = 0; i < len; i++) {
            int ch = read();
            if (ch < 0) {
                return i == 0 ? -1 : i;
            }
            cbuf[off+i] = (char) ch;
        }
        return len;
    }

    public int read() throws IOException {
        // Replayed characters from a failed escape are handed out first, as they are, without
        // escape processing.
        if (pendingCount > 0) {
            char ret = pendingChars[pendingChars.length-pendingCount];
            pendingCount--;
            return ret;
        }

        int ch;
        if (hasPendingChar) {
            ch = nextChar;
            hasPendingChar = false;
        } else {
            ch = in.read();
        }
        
        if (ch == '\\') {
            backslashRun += 1;
            if (backslashRun % 2 == 1) {
                // potential unicode escape, check for extra backslashes
                int ch2 = in.read();
                hasPendingChar = true;
                nextChar = ch2;
                if (ch2 == 'u') {
                    // this is a unicode escape

                    CharArrayWriter pending = new CharArrayWriter(6); // max of 6 unicode escape chars
                    pending.write('u');

                    // clear out the backslash count because this is a unicode escape
                    backslashRun = 0;
                    
                    char[] hexChars = new char[4];
                    ch2 = in.read();
                    while (ch2 == 'u') {
                        pending.write('u');
                        ch2 = in.read();
                    }

                    int hexCount = 0;
                    if (ch2 >= 0) {
                        do {
                            hexChars[hexCount] = (char) ch2;
                            hexCount += 1;

                            ch2 = in.read();
                        } while (ch2 >= 0 && hexCount < 4);
                    }
                    nextChar = ch2;
                    pending.write(hexChars, 0, hexCount);

                    String unicodeEscape = new String(hexChars, 0, hexCount);
                    if (hexCount == 4) {
                        try {
                            char ucChar = (char) Integer.parseInt(unicodeEscape, 16);
                            if (Character.isDefined(ucChar)) {
                                return ucChar;
                            } else {
                                errors.warn(
                                    "No character defined for unicode escape '\\u" +
                                    unicodeEscape + "'"
                                );
                            }
                        } catch (NumberFormatException e) {
                            errors.warn(
                                "Malformed unicode escape '\\u" +
                                unicodeEscape + "'"
                            );
                        }
                    } else {
                        errors.warn(
                            "End of stream reached inside unicode escape"
                        );
                    }
                    pendingChars = pending.toCharArray();
                    pendingCount = pendingChars.length;
                    return '\\'; // gag, we need to backtrack that
                }
            }
            
        } else {
            backslashRun = 0;
        }

        return ch;
        
    }

}
