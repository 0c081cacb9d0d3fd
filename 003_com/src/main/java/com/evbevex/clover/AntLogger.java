/*
 * Routes Logger messages into an Ant build log, sending each one to the project and task given at
 * construction, with the logger's level translated to an Ant message priority.
 */
package com.evbevex.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class AntLogger extends Logger {
    private Project project;
    private Task task;

    public AntLogger(Project project, Task task) {
        this.project = project;
        this.task = task;
    }

    /**
     * Indexed by Logger level 0 to 4 (error to debug); a level outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] LEVEL_MAP = {
            Project.MSG_ERR,
            Project.MSG_WARN,
            Project.MSG_INFO,
            Project.MSG_VERBOSE,
            Project.MSG_DEBUG
    };

    /**
     * Forwards the message to the Ant project log at the mapped level.
     */
    public void log(int level, String message, Throwable t) {
        if (t != null) {
            // The throwable's toString is appended with no separator, and no stack trace is sent.
            message += t;
        }
        project.log(task, message, LEVEL_MAP[level]);
    }

}
