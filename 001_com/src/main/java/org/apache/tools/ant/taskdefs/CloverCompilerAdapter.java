package org.apache.tools.ant.taskdefs;

import com.evbevex.clover.AntLogger;
import com.evbevex.clover.CloverException;
import com.evbevex.clover.CloverPropertyNames;
import com.evbevex.clover.Logger;
import com.evbevex.clover.SourceInstrumenter;
import com.evbevex.clover.ant.AntProjectContext;

import dalmetra.CloverVersionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.PatternSet;

/**
 * The compiler adapter that &lt;clover-setup&gt; names as build.compiler. Each &lt;javac&gt;
 * compile list is instrumented into a temporary folder, the copies are compiled with the delegate
 * compiler (clover.compiler, or Ant's own javac), and the folder is removed unless
 * clover.preserve is true. It reads the properties and references that CloverTask sets. It sits
 * in Ant's package to reach Javac's compile list.
 */
public class CloverCompilerAdapter implements CompilerAdapter {

    private Javac javac;

    public void setJavac(Javac javac) {
        this.javac = javac;
    }

    public boolean execute() throws BuildException {
        Project project = javac.getProject();
        AntProjectContext.getInstance().setProject(project);

        CompilerAdapter delegate = createDelegate(project);
        File[] compileList = javac.compileList;
        if ("false".equals(project.getProperty(CloverPropertyNames.ENABLE_PROPERTY))
                || compileList == null || compileList.length == 0) {
            delegate.setJavac(javac);
            return delegate.execute();
        }

        String initString = project.getProperty(CloverPropertyNames.INIT_STRING_PROPERTY);
        if (initString == null) {
            throw new BuildException("Clover is not set up: the " + CloverPropertyNames.INIT_STRING_PROPERTY
                    + " property is not set. Run the <clover-setup> task before <javac>.");
        }

        // Files to instrument: those of clover.files / clover.filesets, or all when neither is
        // given. Those of clover.useclass.* get the recorder in a holder class. The others are
        // compiled as they are.
        Set selected = selectFiles(project, CloverPropertyNames.FILES_PROPERTY,
                CloverPropertyNames.FILESETS_PROPERTY);
        Set useClass = selectFiles(project, CloverPropertyNames.USECLASS_FILES_PROPERTY,
                CloverPropertyNames.USECLASS_FILESETS_PROPERTY);
        List plain = new ArrayList();
        List fieldFiles = new ArrayList();
        List classFiles = new ArrayList();
        for (int i = 0; i < compileList.length; i++) {
            File f = compileList[i];
            String key = f.getAbsolutePath();
            if (useClass != null && useClass.contains(key)) {
                classFiles.add(f);
            } else if (selected == null || selected.contains(key)) {
                fieldFiles.add(f);
            } else {
                plain.add(f);
            }
        }
        if (fieldFiles.isEmpty() && classFiles.isEmpty()) {
            delegate.setJavac(javac);
            return delegate.execute();
        }

        Logger.setInstance(new AntLogger(project, javac));
        boolean preserve = Project.toBoolean(project.getProperty(CloverPropertyNames.PRESERVE_PROPERTY));
        String tmpDir = project.getProperty(CloverPropertyNames.TMPDIR_PROPERTY);

        // The licence is applied here.
        SourceInstrumenter instrumenter = new SourceInstrumenter();
        // The encoding must be set before the temp dirs are made: it is captured there.
        instrumenter.setEncoding(javac.getEncoding());
        // A preserved folder is kept, and its location is logged at info level.
        instrumenter.setQuiet(preserve);
        instrumenter.setLimits(flushMode(project), flushInterval(project));
        // The source level decides what the instrumenter reads as keywords: assert from 1.4, enum
        // from 1.5 (the levels CoverageBuild sets). No level given means the compiler's default,
        // which is past 1.5.
        String source = javac.getSource();
        boolean below14 = source != null && source.startsWith("1.") && source.compareTo("1.4") < 0;
        instrumenter.setRecordMethods(!below14);
        instrumenter.setRecordStatements(!below14 && !"1.4".equals(source));
        try {
            instrumenter.prepareTempDirs(initString, tmpDir == null ? "" : tmpDir);
            boolean classDefault = "class".equals(project.getProperty(CloverPropertyNames.INSTRUMENTATION_PROPERTY));
            String[] srcDirs = javac.getSrcdir().list();
            File[] fields = instrument(instrumenter, srcDirs, fieldFiles, classDefault);
            File[] classes = instrument(instrumenter, srcDirs, classFiles, true);
            int count = fields.length + classes.length;
            // Saves the registry, so that the compiled classes and the database agree.
            instrumenter.finish();
            javac.log("Clover instrumented " + count + " of " + compileList.length + " source files.");

            List all = new ArrayList(plain);
            addAll(all, fields);
            addAll(all, classes);
            javac.compileList = (File[]) all.toArray(new File[all.size()]);
            addRuntimeToClasspath();
            try {
                // The delegate takes its copy of the compile list here.
                delegate.setJavac(javac);
                return delegate.execute();
            } finally {
                javac.compileList = compileList;
            }
        } catch (CloverException e) {
            throw new BuildException("Clover failed to instrument the sources: " + e.getMessage(), e);
        } finally {
            if (instrumenter.getInstrumentedDir() != null) {
                instrumenter.deleteTempDir();
            }
        }
    }

    /**
     * Instruments the files into the temp folder, keeping each one's path relative to its source
     * directory, and returns the copies.
     */
    private File[] instrument(SourceInstrumenter instrumenter, String[] srcDirs, List files, boolean useClass)
            throws CloverException {
        File[] list = (File[]) files.toArray(new File[files.size()]);
        if (list.length > 0) {
            instrumenter.setUseCache(useClass);
            instrumenter.instrumentFiles((String[]) srcDirs.clone(), list, true);
        }
        return list;
    }

    /**
     * The instrumented code calls the program's runtime (dalmetra.*), so the program's jar (or
     * classes folder) is put on the compile class path when it is not there yet.
     */
    private void addRuntimeToClasspath() {
        String runtime = CloverVersionInfo.getCloverJarPath();
        if (runtime == null) {
            return;
        }
        Path classpath = javac.getClasspath();
        if (classpath == null || !java.util.Arrays.asList(classpath.list()).contains(runtime)) {
            javac.createClasspath().setLocation(new File(runtime));
        }
    }

    private static void addAll(List to, File[] files) {
        for (int i = 0; i < files.length; i++) {
            to.add(files[i]);
        }
    }

    /**
     * clover.compiler names the delegate. Without it, Ant's javac is used: forked (extJavac)
     * when the &lt;javac&gt; task forks, in-process (modern) otherwise.
     */
    private CompilerAdapter createDelegate(Project project) {
        String name = project.getProperty(CloverPropertyNames.COMPILER_PROPERTY);
        if (name == null) {
            name = javac.isForkedJavac() ? "extJavac" : "modern";
        }
        return CompilerAdapterFactory.getCompiler(name, javac, javac.createCompilerClasspath());
    }

    /**
     * directed 0, interval 1, threaded 2; the same numbers CoverageBuild passes to setLimits.
     */
    private static int flushMode(Project project) {
        String policy = project.getProperty(CloverPropertyNames.FLUSH_POLICY_PROPERTY);
        if ("interval".equals(policy)) {
            return 1;
        } else if ("threaded".equals(policy)) {
            return 2;
        }
        return 0;
    }

    private static int flushInterval(Project project) {
        String interval = project.getProperty(CloverPropertyNames.FLUSH_INTERVAL_PROPERTY);
        try {
            return interval == null ? 0 : Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            throw new BuildException("Invalid " + CloverPropertyNames.FLUSH_INTERVAL_PROPERTY + ": " + interval);
        }
    }

    /**
     * @return the absolute paths of the source files that the PatternSet reference (matched in
     * every source directory of the javac task) or the list of FileSets holds; null when neither
     * reference is set.
     */
    private Set selectFiles(Project project, String patternsRef, String filesetsRef) {
        PatternSet patterns = (PatternSet) project.getReference(patternsRef);
        List filesets = (List) project.getReference(filesetsRef);
        if (patterns == null && filesets == null) {
            return null;
        }
        Set result = new HashSet();
        if (patterns != null) {
            String[] srcDirs = javac.getSrcdir().list();
            for (int i = 0; i < srcDirs.length; i++) {
                File dir = project.resolveFile(srcDirs[i]);
                if (!dir.isDirectory()) {
                    continue;
                }
                DirectoryScanner ds = new DirectoryScanner();
                ds.setBasedir(dir);
                ds.setIncludes(patterns.getIncludePatterns(project));
                ds.setExcludes(patterns.getExcludePatterns(project));
                ds.scan();
                addIncluded(result, dir, ds.getIncludedFiles());
            }
        }
        if (filesets != null) {
            for (Iterator it = filesets.iterator(); it.hasNext();) {
                FileSet fs = (FileSet) it.next();
                addIncluded(result, fs.getDir(project), fs.getDirectoryScanner(project).getIncludedFiles());
            }
        }
        return result;
    }

    private static void addIncluded(Set result, File dir, String[] files) {
        for (int i = 0; i < files.length; i++) {
            result.add(new File(dir, files[i]).getAbsolutePath());
        }
    }
}
