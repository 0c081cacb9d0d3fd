/*
 * Read-only view of a project exposing its name and file-system location, plus the Clover
 * directory and the absolute path of the coverage data file, both taken from the project's
 * CloverProject.
 */
package com.evbevex.clover.eclipse;

import java.io.File;

import org.eclipse.core.resources.IProject;

public class ProjectInfo {
    private final IProject project;

    public ProjectInfo(IProject project) {
        this.project = project;
    }

    public String getName() {
        return project.getName();
    }

    public File getLocation() {
        return project.getLocation().toFile();
    }

    public File getDataFile() {
        CloverProject projectData = CloverPlugin.getProjectData(project);
        return projectData.getCloverDirectory();
    }

    public String getDataPath() {
        CloverProject projectData = CloverPlugin.getProjectData(project);
        File cloverXml = projectData.getCoverageDataFile();
        return cloverXml.getAbsolutePath();
    }
}
