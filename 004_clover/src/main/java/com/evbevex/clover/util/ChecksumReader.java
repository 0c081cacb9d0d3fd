/*
 * Wraps a Reader and feeds every character returned by either read method into an Adler-32
 * checksum. getChecksum therefore covers exactly the characters read so far, in order; characters
 * passed over by skip are not counted.
 */
package com.evbevex.clover.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.zip.Adler32;

/**
 * A reader that keeps a checksum of every character read through it.
 */
public class ChecksumReader extends FilterReader {
    private final Adler32 checksum = new Adler32();

    public ChecksumReader(Reader in) {
        super(in);
    }

    public int read() throws IOException {
        int c = super.read();
        // -1 marks the end of the stream and is not a character, so it stays out of the sum.
        if (c != -1) {
            update((char) c);
        }
        return c;
    }

    public int read(char[] buf, int off, int len) throws IOException {
        // At the end of the stream n is -1, so the loop adds nothing.
        int n = super.read(buf, off, len);
        for (int i = 0; i < n; i++) {
            update(buf[off + i]);
        }
        return n;
    }

    private void update(char c) {
        // Adds the high byte and then the low byte, because update(int) uses only the low eight
        // bits. For example, 'A' (0x41) adds 0x00 and then 0x41.
        checksum.update(c >> 8);
        checksum.update(c);
    }

    public long getChecksum() {
        return checksum.getValue();
    }
}
