/*
 * Routes Log output into Ant's project log, tagging each message with this task and turning the
 * Log level into an Ant message priority.
 */
package com.evbevex.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class AntLogger extends Log {
    private Project project;
    private Task task;
    
    /**
     * Indexed by the Log level passed to log, from 0 for error up to 4 for debug; any other level
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] logLevels = new int[] {Project.MSG_ERR, Project.MSG_WARN, 
                                                      Project.MSG_INFO, Project.MSG_VERBOSE, 
                                                      Project.MSG_DEBUG};
    public AntLogger(Project project, Task task) {
        super();
        this.project = project;
        this.task = task;
    }

    public void log(int level, String msg, Throwable t) {
        if (t != null) {
            msg += t;
        }
        project.log(task, msg, logLevels[level]);
    }
}
