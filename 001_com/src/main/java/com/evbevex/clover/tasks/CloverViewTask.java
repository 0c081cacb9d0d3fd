/*
 * Opens the Clover coverage viewer from an Ant build. Attribute setters write into a
 * ViewerSettings seeded from the environment at construction. Then execute takes the initString
 * from the clover.initstring project property when none was set, and either launches the viewer in
 * a separate, detached JVM through Ant's java task, or builds it in the current JVM and blocks
 * until the viewer is notified.
 */
package com.evbevex.clover.tasks;

import com.evbevex.clover.AntLogger;
import com.evbevex.clover.Logger;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.reporters.jfc.Viewer;
import com.evbevex.clover.reporters.jfc.ViewerSettings;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.util.PathList;

import dalmetra.CloverVersionInfo;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

public class CloverViewTask extends Task {

    private ViewerSettings viewer;
    private boolean spawn;
    private String maxmemory;
    private Path sourcePath;
    
    public CloverViewTask() {
        viewer = ViewerSettings.fromEnvironment();        
    }

    public void setInitString(String s) {
        viewer.setInitString(s);
    }

    public void setSpan(Interval span) {
        viewer.setSpan(span);
    }

    public void setTabWidth(int tabWidth) {
        viewer.setTabWidth(tabWidth);
    }

    public void setSpawn(boolean b) {
        this.spawn = b;
    }

    public void setMaxmemory(String str) {
        this.maxmemory = str;
    }

    /**
     * Repeated sourcepath elements are appended to the first Path rather than replacing it, so all
     * of them reach the viewer.
     */
    public void addSourcepath(Path p) {
        if (sourcePath==null) {
            sourcePath = p;
        } else {
            sourcePath.append(p);
        }
    }


    public void execute() {

        // An explicit initString takes precedence; the project property written by the setup task
        // is only a fallback.
        if (viewer.getInitString() == null) {
            viewer.setInitString(getProject().getProperty("clover.initstring"));
        }

        if (viewer.getInitString() == null) {
            throw new BuildException("You must set the clover initString, either directly, or with the <clover-setup> task");
        }

        if (sourcePath!=null) {
            viewer.setSourcePath(new PathList(sourcePath));
        }

        // maxmemory applies only to a forked JVM, so in-VM runs warn and ignore it.
        if (!spawn && maxmemory!=null) {
            log("Ignoring maxmemory setting since not spawning.", Project.MSG_WARN);
        }
        
        if (spawn) {
            // delegate to <java> and spawn
        	try {
        		Java java = new org.apache.tools.ant.taskdefs.Java(); 
        		java.setProject(getProject());
        		// The settings are turned into command-line arguments so the spawned JVM rebuilds
        		// the same viewer configuration.
        		String[] args = viewer.toArgs();
        		for (int i=0; i<args.length; i++) {
        			java.createArg().setValue(args[i]);
        		}
        		java.setSpawn(true);
        		java.setFork(true);
        		if (maxmemory!=null) {
        			java.setMaxmemory(maxmemory);
        		}
        		String clover_jar = CloverVersionInfo.getCloverJarPath();
        		// When no Clover jar path is found, no classpath is set on the forked java task.
        		if (clover_jar!=null) {        		
	        		Path classpath = new Path(getProject(), clover_jar);            
	        		java.setClasspath(classpath);        		
        		}
            	java.setClassname(Viewer.class.getName());
        		java.execute();
        	}
        	catch (NoClassDefFoundError ncde) {
        		// These errors occur when the running Ant lacks the spawn support used above; they
        		// are logged and rethrown as a BuildException.
        		log("During spawn got: "+ncde.getMessage());
        		throw new BuildException("Error occured when spawning. Spawn is only supported in Ant version 1.6.1 and greater.");
        	}
        	catch (NoSuchMethodError nsme) {
        		log("During spawn got: "+nsme.getMessage());
        		throw new BuildException("Error occured when spawning. Spawn is only supported in Ant version 1.6.1 and greater.");
        	}
        } else {
            // run in-vm.
            Logger.setInstance(new AntLogger(getProject(), this));
            CloverStartup.initialize(Logger.getInstance());

            viewer.setFragmented(false);
            final Viewer hierViewer = new Viewer(viewer);
            // Waiting on the viewer's monitor keeps the task, and so the build, from finishing
            // while the viewer is open; it returns once something notifies this Viewer, and an
            // interrupt also ends the wait without error.
            synchronized ( hierViewer ) {
              try {
                hierViewer.wait();
              } catch ( InterruptedException ie ) {}
            }
        }
    }
}
