/*
 * Keeps a string map under the instrument base directory, stored as the properties file
 * srcdirs.map and keyed by absolute path. Source roots map to temp directory names, and
 * instrumented files map to a one-character COPY or INSTRUMENT marker. load reads the file,
 * mapToTempDir and setMarker change only memory, and save writes everything back, so changes made
 * after the last save are not kept. Temp names come from File.createTempFile, so each root gets a
 * distinct directory, reused whenever a later run loads the map.
 */
package com.evbevex.clover.builder;

import com.evbevex.clover.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class SourceDirMapping {
    private static final Logger log = Logger.getInstance();

    // marker codes
    public static final char COPY = 'c';
    public static final char INSTRUMENT = 'i';

    private final File baseDir;
    private final Map dirMapping = new HashMap();

    /**
     * The base directory is created eagerly, and an IOException is thrown if that fails.
     */
    public SourceDirMapping(File baseDir) throws IOException {
        this.baseDir = baseDir;
        ensureBaseDir();
    }

    private void ensureBaseDir() throws IOException {
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            throw new IOException("Unable to create directory " + baseDir);
        }
    }

    /**
     * Load src -> tmp info if available.
     */
    public void load() throws IOException {
        // A missing file leaves the current map untouched; otherwise the file's entries replace it
        // entirely.
        File f = mappingFile();
        if (f.isFile()) {
            Properties p = new Properties();
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            try {
                p.load(is);
                dirMapping.clear();
                dirMapping.putAll(p);
            } finally {
                is.close();
            }
        }
    }

    /**
     * Save src -> tmp info to disk.
     */
    public void save() throws IOException {
        // Recreates the base directory in case it was deleted since construction, for example by
        // cleanSrcBase.
        ensureBaseDir();
        File f = mappingFile();

        Properties p = new Properties();
        p.putAll(dirMapping);

        OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        try {
            p.store(os, "source root to tmp dir mapping");
        } finally {
            os.close();
        }
    }

    private File mappingFile() {
        return new File(baseDir, "srcdirs.map");
    }

    /**
     * @return marker code for this location.
     */
    public int getMarker(File loc) throws IOException {
        ensureBaseDir();
        String s = loc.getAbsolutePath();
        String val = (String) dirMapping.get(s);

        // Returns the marker character as an int, or -1 when none is stored.
        return (val != null && val.length() > 0) ? val.charAt(0) : -1;
    }

    /**
     * Associate marker code with this location.
     */
    public void setMarker(File loc, char mark) throws IOException {
        ensureBaseDir();
        String s = loc.getAbsolutePath();
        this.dirMapping.put(s, String.valueOf(new char[]{mark}));
    }

    public File mapToTempDir(File src) throws IOException {
        ensureBaseDir();

        String relpath = src.getAbsolutePath();
        String actual = (String) dirMapping.get(relpath);
        // Only a root seen for the first time gets a new name; known roots keep theirs.
        if (actual == null) {
            actual = createTempDirName();
            dirMapping.put(relpath, actual);
        }

        File tempDir = new File(baseDir, actual);
        // A directory deleted since it was named is recreated under the same name.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IOException("Unable to create directory " + tempDir);
        }

        return tempDir;
    }


    private String createTempDirName() throws IOException {
        ensureBaseDir();
        // createTempFile reserves a name that is unique within baseDir; the file is then swapped
        // for a directory of the same name.
        File f = File.createTempFile("src", "dir", baseDir);
        f.delete(); // don't want the file, just the name

        if (!f.mkdirs()) {
            throw new IOException("Unable to create directory " + f);
        }
        return f.getName();
    }


}
