package com.evbevex.clover.builder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Captures System.out and System.err line by line (javac prints there when run in-process) and
 * hands each line to a LineListener, until release() puts the original streams back. Lines are
 * split at '\n'; a '\r' before it is dropped. A last line without end is handed on by release().
 * What a listener itself prints while it handles a line goes to the original stream.
 */
public class OutputCapture {

    public interface LineListener {
        void outputLine(String line);

        void errorLine(String line);
    }

    private final PrintStream oldOut;
    private final PrintStream oldErr;
    private final LineStream out;
    private final LineStream err;
    private boolean released = false;

    public OutputCapture(LineListener listener) {
        oldOut = System.out;
        oldErr = System.err;
        out = new LineStream(listener, false, oldOut);
        err = new LineStream(listener, true, oldErr);
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    /**
     * Restores the streams that were in place when the capture began. Only the first call has an
     * effect.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        System.setOut(oldOut);
        System.setErr(oldErr);
        out.flushLine();
        err.flushLine();
    }

    private static class LineStream extends OutputStream {
        private final LineListener listener;
        private final boolean error;
        private final PrintStream original;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private Thread delivering;

        LineStream(LineListener listener, boolean error, PrintStream original) {
            this.listener = listener;
            this.error = error;
            this.original = original;
        }

        public synchronized void write(int b) {
            if (delivering == Thread.currentThread()) {
                original.write(b);
            } else if (b == '\n') {
                deliverLine();
            } else {
                line.write(b);
            }
        }

        synchronized void flushLine() {
            if (line.size() > 0) {
                deliverLine();
            }
        }

        private void deliverLine() {
            String text = line.toString();
            line.reset();
            if (text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            delivering = Thread.currentThread();
            try {
                if (error) {
                    listener.errorLine(text);
                } else {
                    listener.outputLine(text);
                }
            } finally {
                delivering = null;
            }
        }
    }
}
