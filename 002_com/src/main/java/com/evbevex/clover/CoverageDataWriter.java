/*
 * Defines the calls a coverage data writer must support: recording methods, statements and
 * conditions, marking ranges, and flushing to an output file. The record methods return an int and
 * take a flush increment or interval.
 */
package com.evbevex.clover;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;

public interface CoverageDataWriter {

    public int countLines(File inputfile);


    public int recordMethod(int flushincrement,
                int line,
                BitSet hits,
                String mname,
                String msig,
                boolean skipped,
                int classno);

    public int recordStatement(int line, int col, int count, BitSet hits, int flushincrement);

    public int recordCondition(int line, int col, int count, BitSet hits, int flushincrement, int classno);

    /**
     * Takes the same arguments as recordCondition plus the skipped flag that recordMethod also
     * takes.
     */
    public int recordConditionWithFlag(int line, int col, int count, BitSet hits, int flushinterval, int classno, boolean skipped);

    public long getTimestamp2();

    public String getDataPath();

    public void beginRange(int line, int flushinterval);

    /**
     * Paired with beginRange, which takes a line where this takes a class number.
     */
    public void endRange(int flushinterval, int classno);

    public void flush2() throws IOException;

    public void setOutputFile(String outputFile);
}
