package com.evbevex.clover.util;

import java.io.FilterWriter;
import java.io.Writer;

/**
 * A writer that passes everything through to the writer it wraps.
 */
public class TrackingWriter extends FilterWriter {
    public TrackingWriter(Writer out) {
        super(out);
    }
}
