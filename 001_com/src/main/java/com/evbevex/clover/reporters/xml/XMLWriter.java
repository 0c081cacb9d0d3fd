package com.evbevex.clover.reporters.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * A class that implements methods for writing elements, attributes and text to an XML
 * document.
 */

public class XMLWriter {

    /**
     * This is the platform line separator, so line endings in the output depend on the host.
     */
    private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    private static final String INDENT = "   ";

    private Writer writer;

    private String encoding;

    /**
     * Whether a newline should be written
     */
    private boolean needsNewline = true;

    /**
     * Whether text has been written inside the current element
     */
    private boolean inText = false;

    /**
     * The depth at which the text element appeared
     */
    private int textDepth = -1;

    /**
     * The current depth of the writer.
     */
    private int depth = -1;


    /**
     * A null encoding uses the platform default, and the XML declaration then leaves out the
     * encoding attribute.
     */
    public XMLWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
        this.encoding = encoding;

        if (encoding == null) {
            writer = new OutputStreamWriter(out);
        } else {
            writer = new OutputStreamWriter(out, encoding);
        }
    }

    /**
     * Creates a Writer which writes to the supplied java.io.Writer.
     */
    public XMLWriter(Writer w) {
        writer = w;

        if (w instanceof OutputStreamWriter) {
            encoding = ((OutputStreamWriter)w).getEncoding();
        }
    }

    /**
     * Writes the XML declaration.
     */
    public void writeDeclaration() throws IOException {
        writer.write("<?xml version=\"1.0\"");

        if (encoding != null) {
            writer.write(" encoding=\"" + encoding + "\"");
        }

        // No newline follows the declaration. The first startElement writes it, because
        // needsNewline starts true and inText starts false.
        writer.write("?>");
    }

    /**
     * Writes a start element with attributes.
     */
    public void startElement(String element, Map attributes) throws IOException {
        startElement(element, attributes, false);
    }

    public void startElement(String element, Map attributes, boolean close) throws IOException {
        // Depth starts at -1, so the root element sits at depth 0 with no indent, and each nested
        // element gets one more INDENT.
        depth++;

        if (needsNewline && !inText) {
            writer.write(LINE_SEPARATOR);
            writeIndent();
        }

        writer.write("<" + element);

        for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            String value = (String)attributes.get(key);
            writer.write(" " + key + "=\"" + escapeAttribute(value) + "\"");
        }

        // A self-closed element undoes its depth increment at once, because no endElement call
        // will follow for it.
        if (close) {
            depth--;
            writer.write("/");
        }

        writer.write(">");
    }

    public void endElement(String element) throws IOException {
        // After text, the closing tag stays on the same line. Text mode ends only when the element
        // at the depth of the first text is closed.
        if (inText) {
            if (depth == textDepth) {
                inText = false;
                textDepth = -1;
            }
        } else if (needsNewline) {
            writer.write(LINE_SEPARATOR);
            writeIndent();
        }

        depth--;
        writer.write("</" + element + ">");
    }

    /**
     * Writes the String as element text.
     */
    public void writeText(String text) throws IOException {
        writer.write(escapeAttribute(text));
        inText = true;

        if (textDepth == -1) {
            textDepth = depth;
        }
    }

    /**
     * Flushes and closes this Writer's underlying Writer.
     */
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }

    /**
     * Writes the indent for the current depth
     */
    private void writeIndent() throws IOException {
        // When depth is zero or below, the loop writes no indent at all.
        for (int i = 0; i < depth; i++) {
            writer.write(INDENT);
        }
    }

    /**
     * Escapes the XML special characters of an attribute value.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }


}
