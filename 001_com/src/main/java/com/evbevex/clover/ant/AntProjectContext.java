package com.evbevex.clover.ant;

import java.io.File;

import org.apache.tools.ant.Project;

/**
 * The Ant project that the running Clover task or compiler adapter belongs to, so that code
 * outside Ant resolves relative paths as the build file does. With no project, paths are taken
 * as given (relative to the working directory).
 */
public class AntProjectContext {

    private static final AntProjectContext INSTANCE = new AntProjectContext();

    private Project project;

    public static AntProjectContext getInstance() {
        return INSTANCE;
    }

    public synchronized void setProject(Project project) {
        this.project = project;
    }

    public synchronized Project getProject() {
        return project;
    }

    public synchronized File resolveFile(String path) {
        if (project == null) {
            return new File(path);
        }
        return project.resolveFile(path);
    }
}
