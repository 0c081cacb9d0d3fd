package com.evbevex.clover.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class UnicodeEscapeWriter extends FilterWriter {

    public UnicodeEscapeWriter(Writer writer) {
        super(writer);
    }

    public void write(int ch) throws IOException {
        if (ch > 127) {
            super.write('\\');
            super.write('u');
            String hexRep = Integer.toHexString(ch);
            final int hexLen = hexRep.length();
            for (int i = hexLen; i < 4; i++) {
                super.write('0');
            }
            // Each hex digit is below 128, so this nested call writes it unchanged.
            write(hexRep);
        } else {
            super.write(ch);
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        for (int i = off; i < off+len; i++) {
            write(cbuf[i]);
        }
    }

    /**
     * The offset and length apply to the string and are passed on to the char array version.
     */
    public void write(String str, int off, int len) throws IOException {
        char[] cbuf = str.toCharArray();
        write(cbuf, off, len);
    }

}
