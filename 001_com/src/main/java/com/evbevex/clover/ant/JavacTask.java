package com.evbevex.clover.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.taskdefs.Javac;

/**
 * Ant's javac task, run from code. Unlike the plain task it can compile every source even when
 * its class file is up to date (setRecompile), and a running compile can be stopped.
 */
public class JavacTask {

    private final AntProject project;
    private final CloverJavac javac = new CloverJavac();
    private AntPath srcPath;
    private boolean fork;
    private boolean debugLines;
    private boolean debugVars;
    private Thread runner;

    JavacTask(AntProject project) {
        this.project = project;
        javac.setProject(project.getProject());
        javac.setTaskName("javac");
        javac.init();
    }

    public void setVerbose(boolean verbose) {
        javac.setVerbose(verbose);
    }

    public void setDebug(boolean debug) {
        javac.setDebug(debug);
    }

    public void setSource(String level) {
        javac.setSource(level);
    }

    /**
     * A forked compile uses the javac of JavacLocator.jdkHome when one is set.
     */
    public void setFork(boolean fork) {
        this.fork = fork;
        javac.setFork(fork);
        String exe = JavacLocator.getJavacExecutable();
        if (fork && exe != null) {
            javac.setExecutable(exe);
        }
    }

    public void setMemoryMaximumSize(String size) {
        javac.setMemoryMaximumSize(size);
    }

    /**
     * Line and variable tables switch debug output on, with the debug level listing those
     * chosen.
     */
    public void setDebugLines(boolean lines) {
        debugLines = lines;
        applyDebugLevel();
    }

    public void setDebugVars(boolean vars) {
        debugVars = vars;
        applyDebugLevel();
    }

    private void applyDebugLevel() {
        String level = debugLines ? (debugVars ? "lines,vars" : "lines") : (debugVars ? "vars" : null);
        if (level != null) {
            javac.setDebug(true);
        }
        javac.setDebugLevel(level);
    }

    /**
     * @param recompile true to compile every included source, even those whose class file is
     * newer than the source.
     */
    public void setRecompile(boolean recompile) {
        javac.recompile = recompile;
    }

    public void setClasspath(AntPath classpath) {
        javac.setClasspath(classpath.getPath());
    }

    public void setIncludes(String includes) {
        javac.setIncludes(includes);
    }

    /**
     * @return the source path; elements added to it are compiled.
     */
    public synchronized AntPath getSrcPath() {
        if (srcPath == null) {
            srcPath = new AntPath(project, null);
            javac.setSrcdir(srcPath.getPath());
        }
        return srcPath;
    }

    /**
     * Compiles. An in-process compile runs with CompilerLoader's class loader, when set, as the
     * context class loader.
     *
     * @throws org.apache.tools.ant.BuildException when the compile fails or is stopped.
     */
    public void execute() {
        Thread current = Thread.currentThread();
        ClassLoader old = current.getContextClassLoader();
        ClassLoader loader = CompilerLoader.getClassLoader();
        synchronized (this) {
            runner = current;
        }
        try {
            if (!fork && loader != null) {
                current.setContextClassLoader(loader);
            }
            javac.execute();
        } finally {
            current.setContextClassLoader(old);
            synchronized (this) {
                runner = null;
            }
        }
    }

    /**
     * Stops a running compile by interrupting the thread that runs it; a forked javac is then
     * destroyed by Ant. Has no effect when no compile is running.
     */
    public synchronized void stop() {
        if (runner != null) {
            runner.interrupt();
        }
    }

    public Javac getJavac() {
        return javac;
    }

    private static class CloverJavac extends Javac {
        boolean recompile;

        protected void scanDir(File srcDir, File destDir, String[] files) {
            if (!recompile) {
                super.scanDir(srcDir, destDir, files);
                return;
            }
            List all = new ArrayList(Arrays.asList(compileList));
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".java")) {
                    all.add(new File(srcDir, files[i]));
                }
            }
            compileList = (File[]) all.toArray(new File[all.size()]);
        }
    }
}
