package com.evbevex.clover.ant;

import java.util.Arrays;

import org.apache.tools.ant.types.Path;

/**
 * A path-like list of files (a classpath or source path) of an AntProject.
 */
public class AntPath {

    private final Path path;

    /**
     * @param path elements separated by ':' or ';'; null gives an empty path.
     */
    public AntPath(AntProject project, String path) {
        this(new Path(project.getProject()));
        if (path != null) {
            this.path.setPath(path);
        }
    }

    AntPath(Path path) {
        this.path = path;
    }

    /**
     * Adds the elements of the given path that are not already in this path.
     */
    public void addPath(String elements) {
        Path add = new Path(path.getProject(), elements);
        String[] items = add.list();
        for (int i = 0; i < items.length; i++) {
            if (!Arrays.asList(path.list()).contains(items[i])) {
                path.createPathElement().setPath(items[i]);
            }
        }
    }

    public Path getPath() {
        return path;
    }

    public String toString() {
        return path.toString();
    }
}
