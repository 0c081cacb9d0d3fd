/*
 * Holds viewer preferences: a span Interval, a tab width and a show-warnings flag, and reads and
 * writes the first two as viewer.span and viewer.tabWidth in a clover.properties file.
 * loadDefaults starts from built-in values, applies the file beside the Clover jar, then the one
 * in the user's home directory, so the home file wins on keys both set. save writes only to the
 * home file and keeps any other keys it already holds. Unreadable files and values that fail to
 * parse are skipped without notice.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.cfg.Interval;

import dalmetra.CloverVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ViewerSettings {
    public static final String PREFIX = "viewer.";
    public static final String SPAN_KEY = PREFIX + "span";
    public static final String TAB_WIDTH_KEY = PREFIX + "tabWidth";
    public static final String FILE_NAME = "clover.properties";
    public static final int DEFAULT_SPAN = 6;
    public static final int MAX_TAB_WIDTH = 10;
    private String path;
    private Interval span;
    private int tabWidth;
    private boolean showWarnings;

    public ViewerSettings() {
        span = Interval.DEFAULT_INTERVAL;
        // The tab width starts at 6, the value of DEFAULT_SPAN.
        tabWidth = DEFAULT_SPAN;
        showWarnings = true;
    }

    /**
     * The copy shares the same Interval object as other; SettingsDialog edits such a copy.
     */
    public ViewerSettings(ViewerSettings other) {
        path = other.path;
        span = other.span;
        tabWidth = other.tabWidth;
        showWarnings = other.showWarnings;
    }

    public boolean getShowWarnings() {
        return showWarnings;
    }

    public void setShowWarnings(boolean showWarnings) {
        this.showWarnings = showWarnings;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Interval getSpan() {
        return span;
    }

    public void setSpan(Interval span) {
        this.span = span;
    }

    public int getTabWidth() {
        return tabWidth;
    }

    public void setTabWidth(int tabWidth) {
        this.tabWidth = tabWidth;
    }

    private Properties loadProperties(File f) {
        Properties props = new Properties();
        try {
            // A missing file or a directory gives empty properties, so loading from it changes
            // nothing.
            if (f.exists() && f.isFile()) {
                FileInputStream in = new FileInputStream(f);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            }
        }
        catch (IOException e) {
        }
        return props;
    }

    private void loadFrom(File f) {
        Properties props = loadProperties(f);
        // Each key is parsed on its own, so a bad value for one leaves the current value in place
        // without affecting the other.
        try {
            String span = props.getProperty(SPAN_KEY);
            if (span != null) {
                setSpan(new Interval(span));
            }
        } catch (NumberFormatException e) {
        }

        try {
            String tw = props.getProperty(TAB_WIDTH_KEY);
            if (tw != null) {
                setTabWidth(Integer.parseInt(tw));
            }
        } catch (NumberFormatException e) {
        }
    }

    public static ViewerSettings loadDefaults() {
        ViewerSettings result = new ViewerSettings();
        // The install directory is the parent of the Clover jar; with no jar path or no parent
        // this file is skipped.
        String path = CloverVersionInfo.getCloverJarPath();
        if (path != null) {
            File f = new File(path);
            File cloverInstallDir = f.getParentFile();
            if (cloverInstallDir != null) {
                result.loadFrom(new File(cloverInstallDir, FILE_NAME));
            }
        }

        // Loaded second so its values override those from the install directory.
        result.loadFrom(new File(System.getProperty("user.home", ""), FILE_NAME));

        return result;
    }

    public void save() {
        String home = System.getProperty("user.home");
        // Without a home directory that exists as a directory nothing is saved.
        if (home == null) {
            return;
        }
        File h = new File(home);
        if (!h.exists() || !h.isDirectory()) {
            return;
        }
        File p = new File(h, FILE_NAME);
        // The existing file is read first so keys other than the two viewer ones are written back
        // unchanged.
        Properties props = loadProperties(p);

        props.setProperty(SPAN_KEY, getSpan().toString());
        // showWarnings is neither saved nor loaded here, so it resets to true in each new
        // instance.
        props.setProperty(TAB_WIDTH_KEY, "" + getTabWidth());
        // Write failures are ignored, leaving the file as it was or partly written.
        try {
            FileOutputStream out = new FileOutputStream(p);
            try {
                props.store(out, "Clover properties");
            } finally {
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
