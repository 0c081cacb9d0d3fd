/*
 * Parses an XML coverage report with SAX into a CoverageReport. getFromXmlFile first checks for a
 * gzip header, then feeds the stream to a fresh reader. startElement builds nodes and links each
 * one to the currently open parent, and endElement closes the class, file and package cursors.
 * Elements must nest as coverage, project, package, file, class, because each child is attached to
 * its open parent.
 */
package com.evbevex.clover.model;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an XML coverage report (as written by the XML reporter, plain or gzipped) back into the
 * report model. The report's 1-based line numbers become the model's 0-based ones.
 */
public class CoverageReader extends DefaultHandler {

    /**
     * The report is the result returned after parsing. The other four fields are cursors to the
     * innermost open element of each kind.
     */
    private final CoverageReport report = new CoverageReport();
    private Project project;
    private PackageEntry pkg;
    private FileModel file;
    private ClassModel clazz;

    private CoverageReader() {
    }

    /**
     * @param swingmode kept for the callers; the model read is the same either way
     */
    public static CoverageReport getFromXmlFile(File file, boolean swingmode) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // Marking two bytes lets reset() rewind after peeking, so the parser still sees the
            // whole document. An empty file reads -1, is not treated as gzip and reaches the
            // parser unchanged.
            in.mark(2);
            int b1 = in.read();
            int b2 = in.read();
            in.reset();
            // These are the two gzip magic bytes.
            if (b1 == 0x1f && b2 == 0x8b) {
                in = new BufferedInputStream(new GZIPInputStream(in));
            }
            CoverageReader reader = new CoverageReader();
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(in, reader);
            return reader.report;
        } finally {
            // Closing the outer stream also closes every wrapped stream down to the file.
            in.close();
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (qName.equals("coverage")) {
            report.setVersion(atts.getValue("clover"));
            report.setGenerated(toLong(atts.getValue("generated")));
        } else if (qName.equals("project")) {
            project = new Project();
            project.setName(atts.getValue("name"));
            project.setTimestamp(toLong(atts.getValue("timestamp")));
            report.setProject(project);
        } else if (qName.equals("package")) {
            pkg = new PackageEntry();
            pkg.setName(atts.getValue("name"));
            pkg.setFiles(new LinkedList());
            // A package element outside a project element has no project to join here and fails.
            project.addPackage(pkg);
        } else if (qName.equals("file")) {
            file = new FileModel();
            file.setName(atts.getValue("name"));
            pkg.addFile(file);
        } else if (qName.equals("class")) {
            clazz = new ClassModel();
            clazz.setName(atts.getValue("name"));
            clazz.setPkg(pkg != null ? pkg.getName() : null);
            // A class element is added to the current file, so it must sit inside a file element.
            file.getClasses().add(clazz);
        } else if (qName.equals("metrics")) {
            Metrics m = readMetrics(atts);
            if (clazz != null) {
                clazz.setMetrics(m);
            } else if (file != null) {
                file.setMetrics(m);
            } else if (pkg != null) {
                pkg.setMetrics(m);
            } else if (project != null) {
                project.setMetrics(m);
            }
        } else if (qName.equals("line")) {
            LineInfo ln = new LineInfo();
            ln.setNum(toInt(atts.getValue("num")) - 1);
            ln.setType(atts.getValue("type"));
            ln.setCount(toInt(atts.getValue("count")));
            ln.setTrueCount(toInt(atts.getValue("truecount")));
            ln.setFalseCount(toInt(atts.getValue("falsecount")));
            List lines = file.getLines();
            lines.add(ln);
        }
    }

    /**
     * The project cursor is never cleared, so metrics that follow the last package go to the
     * project.
     */
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("class")) {
            clazz = null;
        } else if (qName.equals("file")) {
            file = null;
        } else if (qName.equals("package")) {
            pkg = null;
        }
    }

    private static Metrics readMetrics(Attributes atts) {
        Metrics m = new Metrics();
        m.setNumPackages(toInt(atts.getValue("packages")));
        m.setNumFiles(toInt(atts.getValue("files")));
        m.setNumClasses(toInt(atts.getValue("classes")));
        m.setNumLOC(toInt(atts.getValue("loc")));
        m.setNumNCLOC(toInt(atts.getValue("ncloc")));
        // totals first: each covered setter stores total - covered
        m.setNumMethods(toInt(atts.getValue("methods")));
        m.setNumStatements(toInt(atts.getValue("statements")));
        m.setNumConditionals(toInt(atts.getValue("conditionals")));
        m.setNumCoveredMethods(toInt(atts.getValue("coveredmethods")));
        m.setNumCoveredStatements(toInt(atts.getValue("coveredstatements")));
        m.setNumCoveredConditionals(toInt(atts.getValue("coveredconditionals")));
        return m;
    }

    /**
     * A missing attribute gives 0, and padded text such as " 7 " gives 7. Non-numeric text throws
     * NumberFormatException, which ends the parse and leaves getFromXmlFile.
     */
    private static int toInt(String s) {
        return s == null ? 0 : Integer.parseInt(s.trim());
    }

    /**
     * This applies the same rules as toInt, for timestamps.
     */
    private static long toLong(String s) {
        return s == null ? 0L : Long.parseLong(s.trim());
    }
}
