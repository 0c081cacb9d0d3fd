package com.evbevex.clover.tasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.PatternSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the real Ant on src/test/resources/com/evbevex/clover/tasks/build.xml, which declares the
 * tasks through the antlib resource of the jar.
 */
public class CloverTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project(File db, File classes) throws Exception {
        Project p = new Project();
        p.init();
        p.setUserProperty("db", db.getAbsolutePath());
        p.setUserProperty("classes", classes.getAbsolutePath());
        ProjectHelper.configureProject(p, new File(getClass().getResource("build.xml").toURI()));
        return p;
    }

    @Test
    public void setupFailsWithoutLicence() throws Exception {
        Project p = project(new File(tmp.getRoot(), "clover.db"), tmp.newFolder("classes"));
        try {
            p.executeTarget("setup");
            fail("clover-setup ran without a licence");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Invalid or missing License") >= 0);
        }
        assertEquals(null, p.getProperty("clover.initstring"));
    }

    /**
     * The properties and references that clover-setup would set are set here, so javac hands the
     * compile to the adapter. The adapter's instrumenter loads the licence itself, which no test
     * can pass: the compile stops with the licence message and nothing is compiled.
     */
    @Test
    public void javacGoesThroughAdapterToTheInstrumenter() throws Exception {
        File db = new File(tmp.getRoot(), "clover.db");
        File classes = tmp.newFolder("classes");
        Project p = project(db, classes);
        p.setProperty("clover.enable", "true");
        p.setProperty(CloverTask.BUILD_COMPILER_PROPERTY, CloverTask.COMPILER_ADAPTER_NAME);
        p.setProperty("clover.initstring", db.getAbsolutePath());
        p.setProperty("clover.tmpdir", tmp.newFolder("work").getAbsolutePath());
        PatternSet files = new PatternSet();
        files.setIncludes("**/Sample.java");
        p.addReference("clover.files", files);
        try {
            p.executeTarget("compile");
            fail("compiled through the adapter without a licence");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Invalid or missing License") >= 0);
        }
        assertFalse(new File(classes, "demo/Sample.class").exists());
    }
}
