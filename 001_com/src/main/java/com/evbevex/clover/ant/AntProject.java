package com.evbevex.clover.ant;

import java.io.File;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * An Ant project used outside a build file, to run tasks (javac) from code.
 */
public class AntProject {

    private final Project project;

    /**
     * @throws AntException when the Ant classes cannot be loaded.
     */
    public AntProject() throws AntException {
        try {
            project = new Project();
        } catch (LinkageError e) {
            throw new AntException("Unable to load Ant: " + e);
        }
    }

    /**
     * Loads Ant's task and type definitions; createTask needs it.
     */
    public void init() {
        project.init();
    }

    public void setBaseDir(File baseDir) {
        project.setBaseDir(baseDir);
    }

    public File getBaseDir() {
        return project.getBaseDir();
    }

    public Project getProject() {
        return project;
    }

    /**
     * @return a JavacTask for "javac", otherwise the Ant task of that name, or null when Ant knows
     * no such task.
     */
    public Object createTask(String name) {
        if ("javac".equals(name)) {
            return new JavacTask(this);
        }
        return project.createTask(name);
    }

    public void addBuildListener(AntBuildListener listener) {
        project.addBuildListener(new Listener(listener));
    }

    /**
     * Hands Ant's build events to an AntBuildListener.
     */
    public static class Listener implements BuildListener {
        private final AntBuildListener listener;

        public Listener(AntBuildListener listener) {
            this.listener = listener;
        }

        public void buildStarted(BuildEvent event) {
            listener.buildStarted(new AntBuildEvent(event));
        }

        public void buildFinished(BuildEvent event) {
            listener.buildFinished(new AntBuildEvent(event));
        }

        public void targetStarted(BuildEvent event) {
            listener.targetStarted(new AntBuildEvent(event));
        }

        public void targetFinished(BuildEvent event) {
            listener.targetFinished(new AntBuildEvent(event));
        }

        public void taskStarted(BuildEvent event) {
            listener.taskStarted(new AntBuildEvent(event));
        }

        public void taskFinished(BuildEvent event) {
            listener.taskFinished(new AntBuildEvent(event));
        }

        public void messageLogged(BuildEvent event) {
            listener.messageLogged(new AntBuildEvent(event));
        }
    }
}
