/*
 * Represents one package in the report tree, holding its name, metrics and file list. Its classes
 * are not stored here but gathered from the files on each request.
 */
package com.evbevex.clover.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PackageEntry implements CoverageElement {
    private String name;
    private Metrics metrics;
    private List files = new LinkedList();

    public void setName(String s) {
        name=s;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "package";
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setFiles(List files) {
        this.files = files;
    }

    public List getFiles() {
        return files;
    }

    /**
     * Overwrites each class's package with this entry's name, replacing for example the value
     * ModelLoader copied from the class summary.
     */
    public void normalize() {
        Iterator it = getClasses().iterator();
        while (it.hasNext()) {
            ClassModel clazz = (ClassModel) it.next();
            clazz.setPkg(name);
        }
    }

    public List getClasses() {
        // Builds a new list on each call, so changes to the result leave the files untouched; a
        // null file list gives an empty list.
        List clazzes = new LinkedList();
        if (files != null) {
            Iterator it = files.iterator();
            while (it.hasNext()) {
                FileModel fm = (FileModel) it.next();
                List list = fm.getClasses();
                clazzes.addAll(list);
            }
            return clazzes;
        } else
            return clazzes;
    }

    public ClassModel getNamedClass(String name) {
        if (files!=null) {
           Iterator it = files.iterator();
           while (it.hasNext()) {
               FileModel klass = (FileModel) it.next();
               // Returns the first match in file order, or null when no file holds it or the file
               // list is null.
               ClassModel entry = klass.getNamedClass(name);
               if (entry!=null) return entry;
           }
        } else {
          return null;
        }
        return null;
    }

    public void addFile(FileModel fm) {
        files.add(fm);
    }

    public String toString() {
        return name;
    }
}
