/*
 * Builds a small coverage database and a matching source file for each test, then runs the XML,
 * HTML and PDF reporters and a historical report over it, checking counts and percentages in the
 * written output. setUp writes Foo.java, registers its methods, statements and one conditional
 * against its line numbers, and records one run of hits through a Recorder. Before each report the
 * licence helper sets CoverageOptions fields to a value for that test, and the @After method
 * clears them so no test sees another's licence. Other tests check that reporters refuse to run
 * without a suitable licence and that report settings are validated.
 */
package com.evbevex.clover.reporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.model.ClassModel;
import com.evbevex.clover.model.CoverageReport;
import com.evbevex.clover.model.FileModel;
import com.evbevex.clover.model.LineInfo;
import com.evbevex.clover.model.ModelLoader;
import com.evbevex.clover.model.PackageEntry;
import com.evbevex.clover.reporters.html.HtmlReporter;
import com.evbevex.clover.reporters.pdf.PDFReporter;
import com.evbevex.clover.reporters.xml.XMLReporter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import dalmetra.CoverageDatabase;
import dalmetra.Recorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The XML, HTML and PDF reporters on a small database: one class com.acme.Foo with 2 methods,
 * 3 statements and 1 conditional (2 branches), of which 1 method, 2 statements and the true
 * branch are hit. That is 4 of 7 elements: 57.1%.
 */
public class ReportsTest {
    private File dir;
    private String db;
    private long version;
    private int m0, m1, s0, s1, s2, c0;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary directory per test holds the source, the database and every report.
        dir = Files.createTempDirectory("reports").toFile();
        File src = new File(dir, "Foo.java");
        FileWriter w = new FileWriter(src);
        w.write("package com.acme;\n\npublic class Foo {\n    int a() {\n        int x = 1;\n        if (x > 0) {\n"
                + "            x++;\n        }\n        return x;\n    }\n    int b() {\n        return 2;\n    }\n}\n");
        w.close();
        db = new File(dir, "clover.db").getAbsolutePath();
        CoverageDatabase cdb = new CoverageDatabase(db, true, 0L);
        int f = cdb.registerFile(src, "com.acme", 0L, 14, 0);
        // The class, method, statement and conditional entries are added against the file id f and
        // class id c that the database returned.
        int c = cdb.addClass(f, 0, new BitSet(), "com.acme", "Foo", false, 3);
        m0 = cdb.addMethod(f, c, 4, new BitSet(), 0);
        s0 = cdb.addStatement(f, c, 5, new BitSet(), 9, 19);
        c0 = cdb.addConditional(f, c, 0, new BitSet(), 6, 13, true);
        s1 = cdb.addStatement(f, c, 7, new BitSet(), 13, 17);
        m1 = cdb.addMethod(f, c, 11, new BitSet(), 0);
        s2 = cdb.addStatement(f, c, 12, new BitSet(), 9, 18);
        cdb.save();
        // The start time saved with the database is the version the recorders must give to write
        // hits into it.
        version = cdb.getStartTime();
        Recorder r = CoverageDatabase.getRecorder(db.toCharArray(), version);
        r.M[m0]++;
        r.S[s0]++;
        r.branch(c0, true);
        r.S[s1]++;
        // Hits are written to the database only on flush, so the reports see them.
        r.flush();
    }

    @After
    public void resetLicence() {
        // Clearing both fields after each test keeps one test's licence value from reaching the
        // next.
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = 0;
    }

    /**
     * Each report test calls this with its own value before generating, and the initialized flag
     * is cleared along with it, in the same way as after each test.
     */
    private static void licence(long bits) {
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = bits;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Every report made here shares the database, the title "Acme" and source-level output; only
     * its kind and output path differ.
     */
    private Report report(int kind, File out) {
        CoverageReporter r = new CoverageReporter(kind);
        r.setInitString(db);
        r.setOutFile(out);
        r.setTitle("Acme");
        r.getFormat().setSrcLevel(true);
        return r;
    }

    @Test
    public void xmlReportHasCountsAndReadsBack() throws Exception {
        // This test runs with licence value 2.
        licence(2);
        File out = new File(dir, "cov.xml");
        ReportGenerator.generateReport(report(CoverageReporter.XML, out));
        String xml = read(out);
        assertTrue(xml, xml.contains("<project name=\"Acme\""));
        assertTrue(xml.contains("<package name=\"com.acme\""));
        assertTrue(xml.contains("<class name=\"Foo\""));
        // Foo's totals: 2 methods, 1 of them covered, and 3 statements, 2 of them covered.
        assertTrue(xml.contains("methods=\"2\"") && xml.contains("coveredmethods=\"1\""));
        assertTrue(xml.contains("statements=\"3\"") && xml.contains("coveredstatements=\"2\""));
        assertTrue(xml.contains("<line") && xml.contains("num=\"4\"") && xml.contains("type=\"method\""));

        // Reading the XML back into the model checks that the written counts load as the same
        // numbers.
        CoverageReport back = ModelLoader.getFromXMLFile(out);
        PackageEntry pkg = back.getProject().getNamedPackage("com.acme");
        ClassModel foo = pkg.getNamedClass("Foo");
        assertEquals(2, foo.getMetrics().getNumMethods());
        assertEquals(1, foo.getMetrics().getNumCoveredMethods());
        assertEquals(2, foo.getMetrics().getNumCoveredStatements());
        // The one conditional appears as 2 here, one per branch.
        assertEquals(2, foo.getMetrics().getNumConditionals());
        // the report's 1-based line 4 is line 3 in the model
        LineInfo first = (LineInfo) ((FileModel) pkg.getFiles().get(0)).getLines().get(0);
        assertEquals(3, first.getNum());
        assertEquals("method", first.getType());
        // Method a() was entered once in the recording, so its line count is 1.
        assertEquals(1, first.getCount());
    }

    @Test
    public void htmlIndexAndSourcePageShowClassesAndPercentages() throws Exception {
        // This test runs with licence value 4.
        licence(4);
        File out = new File(dir, "html");
        ReportGenerator.generateReport(report(CoverageReporter.HTML, out));
        assertTrue(read(new File(out, "index.html")).contains("Acme"));
        String classes = read(new File(out, "all-classes.html"));
        // 57.1% is 4 covered elements out of 7, rounded to one decimal place.
        assertTrue(classes, classes.contains("Foo") && classes.contains("57.1%"));
        String page = read(new File(out, "com/acme/Foo.html"));
        assertTrue(page, page.contains("Foo") && page.contains("57.1%"));
        assertTrue(page.contains("<span class=\"keyword\">public</span>"));
        // The HTML report must also copy its stylesheet and logo image next to the pages.
        assertTrue(new File(out, "style.css").length() > 0 && new File(out, "img/logo.gif").isFile());
    }

    @Test
    public void pdfOpensAndHoldsTheSummary() throws Exception {
        // This test runs with licence value 8.
        licence(8);
        File out = new File(dir, "cov.pdf");
        ReportGenerator.generateReport(report(CoverageReporter.PDF, out));
        // The PDF is opened with the PDF library's reader, so an unreadable file fails here; page
        // 1 must hold the title, the package and the percentage.
        PdfReader reader = new PdfReader(out.getAbsolutePath());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text, text.contains("Acme"));
        assertTrue(text, text.contains("com.acme"));
        assertTrue(text, text.contains("57.1%"));
    }

    /** The database's NCLOC is 0 at both points, so the log-scale metrics chart has a 0 in it. */
    @Test(timeout = 120000)
    public void historicalReportOverTwoRecordingsDrawsItsChart() throws Exception {
        // The history directory collects one XML report per recording; the historical reporter
        // reads them from there.
        File history = new File(dir, "history");
        history.mkdir();
        licence(2);
        // The same reporter writes both points; only its output file and effective date change
        // between them.
        CoverageReporter point = (CoverageReporter) report(CoverageReporter.XML, new File(history, "h1.xml"));
        // The first point is dated 86,400,000 ms, one day, before now, so the two points have
        // distinct dates in order.
        point.setEffectiveDate(new Date(System.currentTimeMillis() - 86400000L));
        XMLReporter.generateFromOptions(point);
        // a second recording: method b is now run too
        Recorder second = new Recorder(db, version, 2, 3, 1);
        second.startRun();
        second.M[m1]++;
        second.S[s2]++;
        second.flush();
        point.setOutFile(new File(history, "h2.xml"));
        point.setEffectiveDate(new Date());
        XMLReporter.generateFromOptions(point);

        // The reporter is given two charts, the movers section and HTML format before it is
        // validated.
        HistoricalReporter hr = new HistoricalReporter();
        hr.setHistoryDir(history);
        hr.setTitle("Acme history");
        hr.addChart(new Report.Coverage());
        hr.addChart(new HistoricalReporter.Metrics());
        hr.setMovers(new HistoricalReporter.Movers());
        hr.setFormat(ReportFormat.HTML);
        hr.setOutFile(new File(dir, "hist"));
        // Validation happens before the licence for the historical report is set; on failure its
        // reason is the message.
        assertTrue(hr.getValidationFailureReason(), hr.validate());
        // The HTML historical report runs with licence value 16.
        licence(16);
        ReportGenerator.generateReport(hr);
        // The chart image must decode as an image, which it cannot do if drawing the chart failed.
        assertNotNull(ImageIO.read(new File(dir, "hist/img/chart0.jpg")));
        String page = read(new File(dir, "hist/historical.html"));
        // 4 of 7 elements, then 6 of 7; Foo gained 28.6 points
        assertTrue(page, page.contains("85.7%") && page.contains("com.acme.Foo") && page.contains("+28.6%"));

        // The same reporter is then switched to PDF output with a new file and licence value 32.
        hr.setFormat(ReportFormat.PDF);
        hr.setOutFile(new File(dir, "hist.pdf"));
        licence(32);
        ReportGenerator.generateReport(hr);
        assertTrue(new PdfReader(new File(dir, "hist.pdf").getAbsolutePath()).getNumberOfPages() >= 1);
    }

    @Test
    public void everyMainWithoutLicenceEndsInTheLicenceMessage() {
        // Each row is the format name followed by the four arguments given to that format's
        // mainImpl.
        String[][] runs = {{"xml", "-i", db, "-o", new File(dir, "x.xml").getPath()},
                {"pdf", "-i", db, "-o", new File(dir, "x.pdf").getPath()},
                {"html", "-i", db, "-o", new File(dir, "x").getPath()}};
        for (int i = 0; i < runs.length; i++) {
            // The format name in column 0 is left out of the arguments; it only names the failing
            // format in the message.
            String[] args = new String[] {runs[i][1], runs[i][2], runs[i][3], runs[i][4]};
            try {
                // No licence helper is called in this test, so it runs with the values cleared
                // after the previous test.
                if (i == 0) XMLReporter.mainImpl(args);
                else if (i == 1) PDFReporter.mainImpl(args);
                else HtmlReporter.mainImpl(args);
                fail(runs[i][0] + " ran without a licence");
            } catch (RuntimeException e) {
                // Matching "icense" accepts both "license" and "License" in the message.
                assertTrue(e.getMessage(), e.getMessage().indexOf("icense") >= 0);
            }
        }
        // Neither the XML file nor the HTML directory may exist once each main has refused to run.
        assertTrue(new File(dir, "x.xml").exists() == false && new File(dir, "x").exists() == false);
    }

    @Test
    public void generateChecksTheFeatureOfItsFormat() throws Exception {
        // the HTML bit does not open the XML report
        licence(4);
        // Licence value 4 is the one the HTML test uses; with it the XML report must be refused
        // with a message containing "licensed".
        try {
            ReportGenerator.generateReport(report(CoverageReporter.XML, new File(dir, "y.xml")));
            fail("XML report without feature 2");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().indexOf("licensed") >= 0);
        }
        // The refusal must come before the output file is created.
        assertTrue(!new File(dir, "y.xml").exists());
    }

    @Test
    public void reportSettingsAreCheckedAndFormatsCopied() {
        CoverageReporter r = new CoverageReporter(CoverageReporter.PDF);
        r.setOutFile(new File(dir, "z.pdf"));
        // A reporter with an output file but no database path must fail validation and give a
        // reason.
        assertTrue(!r.validate());
        assertNotNull(r.getValidationFailureReason());
        r.setInitString(db);
        // Once the database path is set, validation passes and the reason is cleared to null.
        assertTrue(r.validate());
        assertNull(r.getValidationFailureReason());
        // an empty path, as the report dialog's empty field gives, is no output
        r.setOutFile(new File(""));
        assertTrue(!r.validate());
        assertEquals("No output file or directory specified.", r.getValidationFailureReason());
        // changing a report's format leaves the shared constant alone
        r.getFormat().setShowEmpty(true);
        assertTrue(!ReportFormat.PDF.getShowEmpty());
        // A new historical reporter starts with no charts and must not validate.
        List none = new HistoricalReporter().getCharts();
        assertTrue(none.isEmpty() && !new HistoricalReporter().validate());
    }
}
