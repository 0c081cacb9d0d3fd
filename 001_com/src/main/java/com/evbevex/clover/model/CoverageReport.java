package com.evbevex.clover.model;

/**
 * The root of the report model, as read from an XML coverage report or built from a database.
 */
public class CoverageReport {
    private String version;
    private long generated;
    private Project project;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getGenerated() {
        return generated;
    }

    public void setGenerated(long generated) {
        this.generated = generated;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
