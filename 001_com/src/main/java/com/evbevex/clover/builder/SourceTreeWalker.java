/*
 * Walks a source tree and its mirror destination tree in step, one directory level at a time, and
 * reports each entry by its slash-separated path relative to the roots. A name present on both
 * sides goes to visitMatched, one only in the source to visitNew, and one only in the destination
 * to visitStale. Source subdirectories are entered after being reported, while destination-only
 * subdirectories are reported but not entered. Entries equal to an excludeFiles file or matching
 * an exclude pattern are skipped silently. A directory in excludeFiles cuts off its whole subtree,
 * while patterns are tested against each entry's own path.
 */
package com.evbevex.clover.builder;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.ant.PatternMatcher;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Used to walk through a set of source files, matching them up to the files of a
 * destination tree and reporting destination files that have no source.
 */
public class SourceTreeWalker {

    private static final Logger log = Logger.getInstance();

    /**
     * An exception from any callback stops the walk and propagates out of walk.
     */
    public interface Visitor {
        void visitMatched(String relpath) throws CloverException, IOException;

        void visitStale(String relpath) throws CloverException, IOException;

        void visitNew(String relpath) throws CloverException, IOException;
    }

    private final File sourceDir;
    private final File destDir;
    private final File[] excludeFiles;
    private final String[] excludePatterns;

    public SourceTreeWalker(File src, File dest, File[] excludes) {
        this(src, dest, excludes, null);
    }

    public SourceTreeWalker(File src, File dest, File[] excludes, String[] patterns) {
        sourceDir = src;
        destDir = dest;
        excludeFiles = excludes;
        excludePatterns = patterns;
    }

    public void walk(Visitor v) throws IOException, CloverException {
        walkDir(null, v);
    }


    /**
     * A null relativePath stands for the two roots themselves.
     */
    private void walkDir(String relativePath, Visitor v) throws CloverException, IOException {
        File f, d;
        if (relativePath == null) {
            f = sourceDir;
            d = destDir;
        } else {
            f = new File(sourceDir, relativePath);
            d = new File(destDir, relativePath);
        }

        // sanity check
        if (!f.isDirectory()) return;

        // first check if directory excluded
        if (isExcluded(f, "")) return;

        final String[] newfiles = f.list();
        // A missing destination directory lists as null and is treated as empty, so every source
        // entry is then new.
        final String[] stalefiles = d.list();

        Set stale = new HashSet(stalefiles != null ? Arrays.asList(stalefiles) : Collections.EMPTY_LIST);

        for (int i = 0; i < newfiles.length; i++) {
            String s = newfiles[i];
            final String relpath;
            if (relativePath == null) {
                relpath = s;
            } else {
                relpath = relativePath + "/" + s;
            }

            // Removing each matched name leaves only destination-only names for the stale loop.
            // For example, source {A.java, b} against destination {A.java, A.class} gives A.java
            // matched, b new and walked, and A.class stale.
            if (stale.contains(s)) {
                stale.remove(s);
                notifyMatched(relpath, v);
            } else {
                notifyNew(relpath, v);
            }

            File test = new File(sourceDir, relpath);
            // Subdirectories are entered whether they were reported as new, matched or skipped by
            // a pattern, so their children are still checked one by one.
            if (test.isDirectory()) {
                walkDir(relpath, v);
            }
        }

        // Stale entries come out in HashSet order, which is unspecified.
        for (Iterator i = stale.iterator(); i.hasNext();) {
            String s = (String) i.next();
            String relpath = relativePath == null ? s : relativePath + "/" + s;
            notifyStale(relpath, v);
        }
    }

    private void notifyStale(String relpath, Visitor v) throws CloverException, IOException {
        File file = new File(sourceDir, relpath);

        // Even for stale entries, the exclusion check builds the path on the source side.
        if (isExcluded(file, relpath)) return;

        v.visitStale(relpath);

    }

    private void notifyNew(String relpath, Visitor v) throws CloverException, IOException {
        File file = new File(sourceDir, relpath);

        if (isExcluded(file, relpath)) return;

        v.visitNew(relpath);

    }

    private void notifyMatched(String relpath, Visitor v) throws CloverException, IOException {
        File file = new File(sourceDir, relpath);

        if (isExcluded(file, relpath)) return;

        v.visitMatched(relpath);
    }

    /**
     * @param file    file object for src
     * @param relpath relpath to file from sourceDir
     */
    private boolean isExcluded(File file, String relpath) {
        // File.equals compares path names, so an exclude written in another form, such as relative
        // against absolute, does not match.
        if (excludeFiles != null) {
            for (int i = 0; i < excludeFiles.length; i++) {
                if (excludeFiles[i].equals(file)) {
                    return true;
                }
            }
        }

        if (excludePatterns != null) {
            for (int i = 0; i < excludePatterns.length; i++) {
                if (PatternMatcher.match(excludePatterns[i], relpath)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
