/*
 * Chooses a reporter by the type of the report's format and passes it the whole report. XML and
 * PDF have their own reporters, and every other type goes to the HTML one.
 */
package com.evbevex.clover.reporters;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.reporters.html.HtmlReporter;
import com.evbevex.clover.reporters.pdf.PDFReporter;
import com.evbevex.clover.reporters.xml.XMLReporter;

/**
 * Runs the reporter that a report's format names.
 */
public class ReportGenerator {

    private ReportGenerator() {
    }

    public static void generateReport(Report report) throws Exception {
        // A missing format is refused before any reporter runs.
        if (report.getFormat() == null) {
            throw new CloverException("No report format specified");
        }
        switch (report.getFormat().getType()) {
            case ReportFormat.TYPE_XML:
                XMLReporter.generateFromOptions(report);
                break;
            case ReportFormat.TYPE_PDF:
                PDFReporter.generate(report);
                break;
            default:
                HtmlReporter.createReport(report);
        }
    }
}
