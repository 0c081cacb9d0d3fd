/*
 * Turns one source file into an instrumented copy and registers it with the CoverageDatabase.
 * instrument rejects input that already starts with the instrumented header, then reads the source
 * through a checksumming and counting reader into an InstrumentingParser, collects markers, checks
 * the package license and attaches context indexes to the marked token ranges. It then registers
 * the file and has the parser instrument its tokens and write them out. Counts, checksum and
 * registration are read only after MarkerCollector.walk has run over the parser.
 */
package com.evbevex.clover.instr;

import com.evbevex.clover.Assert;
import com.evbevex.clover.CloverException;
import com.evbevex.clover.CoverageData.FileInfo;
import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.InstrumentOptions;
import com.evbevex.clover.Logger;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.util.ChecksumReader;
import com.evbevex.clover.util.TrackingWriter;

import dalmetra.CoverageDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;

public class FileInstrumenter {

    private final Logger log = Logger.getDefaultLogger();

    /**
     * Shared model that receives each registered file and supplies its FileInfo.
     */
    private final CoverageDatabase registry;

    public FileInstrumenter(CoverageDatabase forest) {
        this.registry = forest;
    }

    /**
     * Instrument a source file.
     *
     * @param src The source file to instrument.
     * @param sourceReader Reader over input source file.
     * @param out Writer to use to write to the new instrumented file.
     * @param options InstrumentOptions including the context filters.
     * @return The FileInfo object registered for the newly instrumented file.
     */
    public FileInfo instrument(File src, Reader sourceReader, Writer out, InstrumentOptions options)
            throws IOException, antlr.RecognitionException, antlr.TokenStreamException, CloverException
    {
        BufferedReader reader = new BufferedReader(sourceReader);
        BufferedWriter writer = new BufferedWriter(out);

        // The mark and reset below need this; a BufferedReader always supports marks.
        Assert.assertTrue(reader.markSupported(), "Must use a markSupporting Reader when instrumenting");

        // check for already instrumented file
        int max = InstrumentingParser.INSTRUMENTED_HEADER_PREFIX.length();
        reader.mark(max);
        char[] buffer = new char[max];
        int count = reader.read(buffer, 0, max);
        // Only a read of exactly max characters equal to the prefix counts as a match; anything
        // else rewinds to the start so the parser sees the whole file.
        if (count == max && (new String(buffer)).equals(InstrumentingParser.INSTRUMENTED_HEADER_PREFIX)) {
            throw new CloverException("Double instrumentation detected: " +
                    src.getAbsolutePath() +
                    " appears to have already been instrumented by Clover.");
        } else {
            reader.reset();
        }

        // Wrapping order: the checksum runs over the raw characters, and InstrumentingReader sits
        // on top, later supplying the line count and offset.
        ChecksumReader checksumReader = new ChecksumReader(reader);
        Writer trackingWriter = new TrackingWriter(writer);
        InstrumentingReader filter = new InstrumentingReader(checksumReader);

        InstrumentingParser parser = new InstrumentingParser(src.getAbsolutePath(), filter);

        FileMarkers fileMarkers = new FileMarkers(src);
        new MarkerCollector(parser, options, fileMarkers).walk();

        // Stops before any output is written when the collected package name is not licensed.
        if (!CoverageOptions.isLicensed(fileMarkers.getPackageName())) {
            throw new CloverException("Sorry, you are not licensed to instrument files in the package '"
                    + fileMarkers.getPackageName() + "'.");
        }

        applyContexts(fileMarkers, options.getContextSet());

        int lineCount = filter.getLineCount();
        if (parser.endsWithNewline()) {
            // a trailing newline does not begin another line
            lineCount--;
        }
        // The reader's offset after the marker walk is recorded as the file's token count.
        int tokenCount = filter.getOffset();
        // Closed before its checksum is taken for registration.
        checksumReader.close();

        // The returned index serves twice: as the start offset for parser.instrument and as the
        // key for getFileInfo.
        int classIndex = registry.registerFile(src, fileMarkers.getPackageName(),
                checksumReader.getChecksum(), lineCount, tokenCount);
        registry.setFileNcLoc(classIndex, parser.getNcLineCount());

        parser.instrument(fileMarkers, classIndex, registry, options);
        // Output goes through a TrackingWriter around the buffered writer; flushing before close
        // pushes all buffered text out to out.
        parser.writeTo(trackingWriter);
        trackingWriter.flush();
        trackingWriter.close();

        return registry.getFileInfo(classIndex);
    }

    /**
     * Walk through each of the Markers in fileMarkers and apply any matching contexts.
     */
    private void applyContexts(FileMarkers fileMarkers, ContextRegistry contextFilter) {
        // Method contexts come from the method context names and are tested against each method
        // signature; statement contexts come from the simple context names and are tested against each
        // marker's text. A marker can receive several contexts, one for each matching pattern, and
        // a single matcher is reused for every comparison.
        org.apache.oro.text.regex.Perl5Matcher patmatch = new org.apache.oro.text.regex.Perl5Matcher();

        int mcount = fileMarkers.getMethodMarkerCount();
        for (int ii = 0; ii < mcount; ii++) {
            FileMarkers.MethodMarker m = fileMarkers.getMethodMarker(ii);

            for (Iterator i = contextFilter.getMethodContextNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                ContextRule cdef = contextFilter.getMethodContext(name);
                if (patmatch.matches(m.getSignature(), cdef.getPattern())) {
                    // 0: method context
                    markRange(0, cdef.getIndex(), m);
                    log.debug("Method context match, line " + m.getStartNode().getLine() + ", id=" + cdef.getName());
                }
            }
        }

        int count = fileMarkers.getMarkerCount();
        for (int ii = 0; ii < count; ii++) {
            FileMarkers.Marker marker = fileMarkers.getMarker(ii);

            for (Iterator i = contextFilter.getSimpleContextNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                ContextRule cdef = contextFilter.getSimpleContext(name);
                if (patmatch.matches(marker.getText(), cdef.getPattern())) {
                    // 1: statement context
                    markRange(1, cdef.getIndex(), marker);
                    log.debug("Statement context match, line " + marker.getStartNode().getLine() + ", id=" + cdef.getName());
                }
            }
        }
    }

    /**
     * Adds the context index to all nodes appearing within the Marker's range.
     *
     * @param type    the kind of context.
     * @param context the context index.
     * @param marker  the Marker whose range is needed.
     */
    private void markRange(int type, int context, FileMarkers.Marker marker) {
        // Marks every node from start to end inclusive. Example: nodes A, B, C with end C: the
        // loop marks A and B and stops at C, and the check after it marks C. If end is never
        // reached, the loop runs off the list and startnode is null, so nothing more is marked; a
        // null start marks nothing.
        v startnode = marker.getStartNode();
        v endnode = marker.getEndNode();

        while (startnode != null && startnode != endnode) {
            startnode.addContext(type, context);
            startnode = startnode.getNext();
        }
        if (null != startnode) {
            startnode.addContext(type, context);
        }
    }
}
