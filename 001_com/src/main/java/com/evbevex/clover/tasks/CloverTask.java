package com.evbevex.clover.tasks;

import com.evbevex.clover.AntLogger;
import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.CloverStartup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.CloverCompilerAdapter;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

/**
 * task that sets up the project so that subsequent compilation goes through the Clover compiler adapter
 */
public class CloverTask extends Task {
    /**
     * Defaults to on, so a task with no enabled attribute sets up instrumentation.
     */
    private boolean enabled = true;
    private boolean relative = false;
    private String initString;
    private boolean preserve;
    private File tmpDir;
    private PatternSet files;
    private List fileSets;
    private List useClassFileSets;
    private PatternSet useClassFiles;
    private FlushPolicy flushPolicy;
    private int flushInterval;
    private Instrumentation instrumentation;

    /**
     * Is clover enabled?
     *
     * @param enabled enable or disable clover
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Create a patternset with pattern of files to include for instrumentation
     */
    public void addFiles(PatternSet files) {
        // A later nested files element replaces the earlier one, whereas filesets accumulate.
        this.files = files;
    }

    /**
     * The list is created on first use and stays null if none are added, so no reference is
     * published for it.
     */
    public void addFileSet(FileSet fileset) {
        if (fileSets == null) {
            fileSets = new ArrayList();
        }
        fileSets.add(fileset);
    }


    public void addUseClassFileSet(FileSet fileset) {
        if (useClassFileSets == null) {
            useClassFileSets = new ArrayList();
        }
        useClassFileSets.add(fileset);
    }


    /**
     * The registry is created on first use; a rejected name or regexp fails the build with only
     * the CloverException message.
     */
    public void addConfiguredMethodContext(ContextRule mc) {
        try {
            if (contexts == null) contexts = new ContextRegistry();
            contexts.addMethodContext(mc.getName(),mc.getRegexp());
        } catch (CloverException ce) {
            throw new BuildException(ce.getMessage());
        }
    }


    public void addConfiguredStatementContext(ContextRule mc) {
        try {
            if (contexts == null) contexts = new ContextRegistry();
            contexts.addSimpleContext(mc.getName(),mc.getRegexp());
        } catch (CloverException ce) {
            throw new BuildException(ce.getMessage());
        }
    }

    /**
     * create a patternset whose files will be parsed but not instrumented
     */
    public void addUseClass(PatternSet useClassFiles) {
        this.useClassFiles = useClassFiles;
    }

    /**
     * Set the clover compiler to use for <code>&lt;javac&gt;</code> tasks
     */
    public void setCloverCompiler(String compiler) {
        this.cloverCompiler = compiler;
    }

    /**
     * Sets the value passed on as the clover.preserve property
     */
    public void setPreserve(boolean preserve) {
        this.preserve = preserve;
    }

    /**
     * The path to the clover database
     */
    public void setInitString(String initString) {
        this.initString = initString;
    }

    /**
     * The temporary directory passed on as the clover.tmpdir property
     */
    public void setTmpDir(File tmpDir) {
        this.tmpDir = tmpDir;
    }

    /**
     * Keep the initString as given instead of resolving it to an absolute path.
     */
    public void setRelative(boolean rel) {
        this.relative = rel;
    }

    /**
     * Set the flush policy to be one of threaded, interval or directed
     */
    public void setFlushPolicy(FlushPolicy flushPolicy) {
        this.flushPolicy = flushPolicy;
    }

    /**
     * The interval between data flushes; must not be 0 when flushPolicy is threaded or interval.
     */
    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    /**
     * What level do we instrument the source at. Must be one of "field" or "class".
     */
    public void setInstrumentation(Instrumentation instr) {
        this.instrumentation = instr;
    }

    public void execute() {
        // The logger is installed and the licence checked before the enabled check, so both
        // happen even when Clover is disabled.
        Logger.setInstance(new AntLogger(getProject(), this));
        CloverStartup.initialize(Logger.getInstance());

        // When disabled, the task returns before initString is checked, so a missing initString is
        // not an error.
        if (!enabled) {
            getProject().setProperty("clover.enable", "false");
            getProject().log("Clover is disabled.");
            return;
        }

        getProject().setProperty("clover.enable", "true");

        if (initString == null) {
            throw new BuildException("You must specify the location of the clover database with the \"initString\" attribute");
        }

        // The initString is resolved against the project base directory but used only if its
        // parent directory exists. For example, "db/clover.db" becomes an absolute path when "db"
        // exists and stays as given otherwise.
        String initStr = initString;
        if (!relative) {
            File initStringFile = getProject().resolveFile(this.initString);
            File parentFile = initStringFile.getParentFile();
            if (parentFile != null && parentFile.exists()) {
                initStr = initStringFile.getAbsolutePath();
            }
        }

        Logger.getInstance().info("Clover is enabled with initstring '" + initStr + "'");

        // Read build.compiler before the next step overwrites it. This lets a compiler chosen
        // earlier become the delegate, unless it is already the adapter or clovercompiler was set
        // explicitly.
        String oldcompiler = getProject().getProperty(BUILD_COMPILER_PROPERTY);
        if (oldcompiler != null && !oldcompiler.equals(COMPILER_ADAPTER_NAME) && cloverCompiler == null) {
            cloverCompiler = oldcompiler;
        }

        getProject().setProperty(BUILD_COMPILER_PROPERTY, COMPILER_ADAPTER_NAME);

        getProject().setProperty("clover.initstring", initStr);

        // A delegate equal to the adapter would make the adapter hand compilation back to itself.
        if (cloverCompiler != null) {
            if (cloverCompiler.equals(COMPILER_ADAPTER_NAME)) {
                throw new BuildException("You cannot set clovercompiler to be the Clover compiler adapter. Check the value you are passing to clovercompiler, or the value of the build.compiler Ant property");
            }
            getProject().setProperty("clover.compiler", cloverCompiler);
        }

        getProject().setProperty("clover.preserve", preserve ? "true" : "false");

        if (tmpDir != null) {
            getProject().setProperty("clover.tmpdir", tmpDir.getAbsolutePath());
        }

        if (flushPolicy != null) {
            String flush = flushPolicy.getValue();
            // flushInterval defaults to 0, which only the directed policy accepts. The interval
            // property is written for every policy, including directed.
            if (("threaded".equals(flush) || "interval".equals(flush)) && flushInterval == 0) {
                throw new BuildException("You must set a flushinterval > 0 when using '" + flush + "' flushpolicy.");
            }
            getProject().setProperty("clover.flushpolicy", flush);
            getProject().setProperty("clover.flushpolicy.interval", Integer.toString(flushInterval));
        }

        if (instrumentation != null) {
            getProject().setProperty("clover.instrumentation", instrumentation.getValue());
        }

        // Pattern sets and filesets reach the compiler adapter as project references, and are
        // published only when configured.
        if (files != null) {
            getProject().addReference("clover.files", files);
        }
        if (useClassFiles != null) {
            getProject().addReference("clover.useclass.files", useClassFiles);
        }

        if (fileSets != null) {
            getProject().addReference("clover.filesets", fileSets);
        }
        if (useClassFileSets != null) {
            getProject().addReference("clover.useclass.filesets", useClassFileSets);
        }

        // Contexts are written to the initString path. A write failure is only logged and does not
        // fail the build.
        if (contexts != null) {
            try {
                contexts.save(new File(initStr));
            } catch (IOException e) {
                getProject().log("Failed to write user-defined contexts to db: " + e.getMessage());
            }
        }

    }


    /**
     * Null means no clover.compiler property is set.
     */
    private String cloverCompiler;
    private ContextRegistry contexts;


    public static final String COMPILER_ADAPTER_NAME = CloverCompilerAdapter.class.getName();
    public final static String BUILD_COMPILER_PROPERTY = "build.compiler";

    public static class FlushPolicy extends EnumeratedAttribute {
        private final static String[] values = new String [] { "directed", "interval", "threaded" };
        public String[] getValues() {
            return values;
        }
    }


    public static class Instrumentation extends EnumeratedAttribute {
        private final static String[] values = new String [] { "field", "class" };
        public String[] getValues() {
            return values;
        }
    }
}
