/*
 * Runs FileInstrumenter on small sources and checks the results three ways: the text it writes
 * out, the coverage database it fills, and, for the sample, the counts recorded when the
 * instrumented code is compiled with the system compiler and run in a separate JVM. Each test
 * writes a fresh database in its own temporary folder. Two static CoverageOptions fields are set
 * before every test and put back after it.
 */
package com.evbevex.clover.instr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import antlr.RecognitionException;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.InstrumentOptions;
import com.evbevex.clover.context.BlockContextFilter;

import dalmetra.CoverageDatabase;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instruments a sample, compiles and runs it against the runtime, and reads the counts back.
 */
public class FileInstrumenterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These hold the static CoverageOptions values from before each test. They are put back
     * afterwards so that the changes made here do not carry over to other tests in the same JVM.
     */
    private boolean savedInitialized;
    private long savedTimeout;

    @Before
    public void licensed() {
        savedInitialized = CoverageOptions.initialized;
        savedTimeout = CoverageOptions.timeout;
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = 1;
    }

    @After
    public void reset() {
        CoverageOptions.initialized = savedInitialized;
        CoverageOptions.timeout = savedTimeout;
    }

    /**
     * The options every test starts from: debug and quiet on, everything else left at its default.
     */
    private static InstrumentOptions level15() {
        InstrumentOptions options = new InstrumentOptions();
        options.debug = true;
        options.quiet = true;
        return options;
    }

    @Test
    public void instrumentedSampleCountsMethodsStatementsAndBranches() throws Exception {
        String original;
        InputStream in = getClass().getResourceAsStream("/instr/Sample.java");
        original = new String(readAll(in), StandardCharsets.UTF_8);
        File src = new File(tmp.newFolder("src", "sample"), "Sample.java");
        Files.write(src.toPath(), original.getBytes(StandardCharsets.UTF_8));
        String dbPath = new File(tmp.getRoot(), "clover.db").getAbsolutePath();

        // Opened here for writing. The reads further down open the same path with a different
        // constructor.
        CoverageDatabase db = new CoverageDatabase(dbPath, true, 0L);
        StringWriter out = new StringWriter();
        new FileInstrumenter(db).instrument(src, new StringReader(original), out, level15());
        // Saved before the instrumented program runs, since the counts are later read from this
        // same path.
        db.save();
        String instrumented = out.toString();

        // the source survives: without the inserted text (and braces) it is the original
        String stripped = instrumented.substring(InstrumentingParser.INSTRUMENTED_HEADER.length())
                .replaceAll("static class __CLR\\d+_\\d+\\{.*?\\}\\}\\}", "")
                .replaceAll("__CLR\\d+_\\d+\\.R\\.(flush\\(\\)|[MS]\\[\\d+\\]\\+\\+);", "")
                .replaceAll("\\)\\) && \\+\\+__CLR\\d+_\\d+\\.R\\.T\\[\\d+\\]!=0 \\|\\| \\+\\+__CLR\\d+_\\d+\\.R\\.F\\[\\d+\\]==0\\)", "")
                .replace("(((", "");
        // The replacements remove, in order: the generated holder classes, the counter increments
        // and flush calls, the true and false counters appended to conditions, and the opening
        // parentheses those leave behind. Braces are dropped from both sides because the
        // instrumented text may contain more of them, such as the one that now follows else.
        assertEquals(original.replaceAll("[{}]", ""), stripped.replaceAll("[{}]", ""));
        assertTrue(instrumented.indexOf("else {__CLR") > 0);

        // compile and run it with the runtime on the class path
        File gen = new File(tmp.newFolder("gen", "sample"), "Sample.java");
        Files.write(gen.toPath(), instrumented.getBytes(StandardCharsets.UTF_8));
        File classes = tmp.newFolder("classes");
        // The test's own class path holds the runtime that the generated code calls, so it is
        // passed both to javac and to the child JVM.
        String cp = System.getProperty("java.class.path");
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // run returns 0 on success. The null streams make the compiler use standard input, output
        // and error.
        assertEquals(0, javac.run(null, null, null, "-nowarn", "-cp", cp, "-d", classes.getPath(), gen.getPath()));
        // Starts sample.Sample in a new JVM from the same java.home. inheritIO passes its output
        // through, and an exit code of 0 means the sample finished normally.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classes.getPath() + File.pathSeparator + cp, "sample.Sample").inheritIO().start();
        assertEquals(0, run.waitFor());

        // Opened again after the run, so the counts written while the sample ran are read in.
        CoverageData.FileInfo file = new CoverageDatabase(dbPath, 60000L).getRunInfo().getFileInfo(0);
        // 45 lines, of which 7 are blank and 4 hold only a comment
        assertEquals(45, file.getLineCount());
        assertEquals(34, file.getNCLineCount());
        CoverageData.ClassInfo c = file.getClassInfo(0);
        // methods: Sample(), Sample(int), sign, sum, main; 'ignored' lies in the OFF region
        int[][] methods = {{7, 1}, {11, 2}, {15, 2}, {23, 1}, {37, 1}};
        assertEquals(methods.length, c.getEndLine());
        for (int i = 0; i < methods.length; i++) {
            assertEquals(methods[i][0], c.getHitCount(i));
            assertEquals("method " + i, methods[i][1], c.getLineStart(i));
        }
        // statements: line and hits (this(0) is not counted: nothing may stand before it)
        int[][] statements = {{12, 2}, {16, 2}, {17, 1}, {18, 1}, {19, 1}, {20, 0},
                {24, 1}, {25, 1}, {26, 5}, {28, 1}, {38, 1}, {39, 1}, {40, 1}, {41, 1}, {43, 1}};
        assertEquals(statements.length, c.getMethodCount());
        for (int i = 0; i < statements.length; i++) {
            assertEquals(statements[i][0], c.getConditionCount(i));
            assertEquals("statement " + i, statements[i][1], c.getMethodIndex(i));
        }
        // branches: line, true hits, false hits
        int[][] branches = {{16, 1, 1}, {18, 1, 0}, {25, 5, 1}, {28, 1, 0}};
        // The values are compared with getComplexity, getRangeCount and getLimit, and the number
        // of rows with getStatementTotal. For example, {18, 1, 0} is a condition that was only
        // ever true.
        assertEquals(branches.length, c.getStatementTotal());
        for (int i = 0; i < branches.length; i++) {
            assertEquals(branches[i][0], c.getComplexity(i));
            assertEquals("branch " + i, branches[i][1], c.getRangeCount(i));
            assertEquals("branch " + i, branches[i][2], c.getLimit(i));
        }
    }

    @Test
    public void blockContextFilterDropsElementsInThoseBlocks() throws Exception {
        String text = "package p;\nclass B {\n    static int n;\n    static {\n        n = 1;\n    }\n"
                + "    int f(int x) {\n        int y = x;\n        if (x > 0) {\n            y = x > 1 ? 2 : 1;\n"
                + "        } else {\n            y = 3;\n        }\n        return y;\n    }\n}\n";
        File src = tmp.newFile("B.java");
        String dbPath = new File(tmp.getRoot(), "clover.db").getAbsolutePath();
        CoverageDatabase db = new CoverageDatabase(dbPath, true, 0L);
        new FileInstrumenter(db).instrument(src, new StringReader(text), new StringWriter(), level15());
        db.save();
        // Filters are applied when the data is read: the same saved database gives different run
        // info for each filter passed to getRunInfo.
        CoverageDatabase loaded = new CoverageDatabase(dbPath, 60000L);

        // "if, static": the static block's statement, the if statement with its condition and its
        // body go; the method, its other statements and the else body stay
        CoverageData.ClassInfo c = loaded.getRunInfo(new BlockContextFilter("if, static")).getFileInfo(0).getClassInfo(0);
        // With if and static excluded, getEndLine gives 1 and getStatementTotal gives 0. Both
        // conditions lie in the if statement or its body, so none remain.
        assertEquals(1, c.getEndLine());
        assertEquals(0, c.getStatementTotal());
        int[] lines = {8, 12, 14};
        assertEquals(lines.length, c.getMethodCount());
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], c.getConditionCount(i));
        }
        // "method": only the static block's statement is left
        c = loaded.getRunInfo(new BlockContextFilter("method")).getFileInfo(0).getClassInfo(0);
        assertEquals(0, c.getEndLine());
        assertEquals(0, c.getStatementTotal());
        assertEquals(1, c.getMethodCount());
        assertEquals(5, c.getConditionCount(0));
    }

    @Test
    public void intervalFlushPolicyFlushesAfterMethodEntry() throws Exception {
        InstrumentOptions options = level15();
        // With threadCount set to 1, the output must call maybeFlush straight after the first
        // method counter's increment, with only a dotted name between them.
        options.threadCount = 1;
        StringWriter out = new StringWriter();
        CoverageDatabase db = new CoverageDatabase(new File(tmp.getRoot(), "clover.db").getPath(), true, 0L);
        new FileInstrumenter(db).instrument(tmp.newFile("C.java"), new StringReader("class C {\n    void f() {\n    }\n}\n"), out, options);
        // (?s) lets . match line breaks, so the pattern can span the whole output.
        assertTrue(out.toString(), out.toString().matches("(?s).*\\.M\\[0\\]\\+\\+;[\\w.$]*\\.maybeFlush\\(\\);.*"));
    }

    @Test
    public void conditionalInForInitializerAndAnnotationValue() throws Exception {
        // One conditional sits in an annotation value and one in a for initializer. Instrumenting
        // must succeed, and the annotation text must come out unchanged.
        String text = "class D {\n    static final boolean B = true;\n    @SuppressWarnings(B ? \"x\" : \"y\")\n"
                + "    int f(boolean b) {\n        int n = 0;\n        for (int i = b ? 0 : 1; i < 2; i++) {\n"
                + "            n++;\n        }\n        return n;\n    }\n}\n";
        StringWriter out = new StringWriter();
        CoverageDatabase db = new CoverageDatabase(new File(tmp.getRoot(), "clover.db").getPath(), true, 0L);
        new FileInstrumenter(db).instrument(tmp.newFile("D.java"), new StringReader(text), out, level15());
        // an annotation value must stay a constant, so its condition is not counted
        assertTrue(out.toString(), out.toString().contains("@SuppressWarnings(B ? \"x\" : \"y\")"));
    }

    @Test
    public void syntaxErrorNamesFileLineAndColumn() throws Exception {
        File src = tmp.newFile("Broken.java");
        String text = "class Broken {\n    void f() {\n        if (true) }\n}\n";
        Files.write(src.toPath(), text.getBytes(StandardCharsets.UTF_8));
        CoverageDatabase db = new CoverageDatabase(new File(tmp.getRoot(), "clover.db").getPath(), true, 0L);
        try {
            new FileInstrumenter(db).instrument(src, new StringReader(text), new StringWriter(), level15());
            fail();
        } catch (RecognitionException e) {
            assertEquals(3, e.getLine());
            assertEquals(19, e.getColumn());
            // The message starts with the file path, line and column joined by colons, as in
            // …/Broken.java:3:19: followed by the parser's text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(src.getPath() + ":3:19: "));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies the stream in 4096-byte chunks until read returns no more bytes, then closes it.
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
