/*
 * Holds the viewer's options and moves them between property files, command-line arguments and
 * back. fromEnvironment reads span and tab width from a properties file in the directory of the
 * reported jar path, then from one in the user's home, so home values win. parseArgs applies
 * options on top and reports errors through printUsage. saveProperties writes span and tab width
 * back to the home file, and toArgs turns non-default values into options that parseArgs accepts.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.util.PathList;

import dalmetra.CloverVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class ViewerSettings {
    public static final String PREFIX = "viewer.";
    /**
     * These keys resolve to viewer.span and viewer.tabWidth; loadSettings reads them and
     * saveProperties writes them.
     */
    public static final String SPAN_KEY = PREFIX + "span";
    public static final String TAB_WIDTH_KEY = PREFIX + "tabWidth";
    public static final String PROPERTIES_FILE_NAME = "clover.properties";

    public static final int DEFAULT_TAB_WIDTH = 6;
    /**
     * parseArgs accepts tab widths from 0 up to and including this value, that is 0 to 10.
     */
    public static final int MAX_TAB_WIDTH = 10;
    public static final Interval DEFAULT_SPAN = Interval.DEFAULT;

    private String initString;
    private Interval span = DEFAULT_SPAN;
    private int tabWidth = DEFAULT_TAB_WIDTH;
    /**
     * Not read from property files or arguments, and not emitted by toArgs.
     */
    private boolean fragmented = true;
    private PathList sourcePath;

    public ViewerSettings() {
    }
    /**
     * Copies field by field, so the Interval and PathList objects are shared with other rather
     * than duplicated.
     */
    public ViewerSettings(ViewerSettings other) {
        this.initString = other.initString;
        this.span= other.span;
        this.tabWidth = other.tabWidth;
        this.fragmented = other.fragmented;
        this.sourcePath = other.sourcePath;
    }

    public boolean isFragmented() {
        return fragmented;
    }

    public void setFragmented(boolean fragmented) {
        this.fragmented = fragmented;
    }

    public String getInitString() {
        return initString;
    }

    public void setInitString(String initString) {
        this.initString = initString;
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

    /**
     * Returns an empty Properties when the file is missing or is not a regular file. An
     * IOException while reading is swallowed, so callers never see a failure.
     */
    private Properties loadProperties(File propsFile) {
        Properties result = new Properties();
        try {
            if (propsFile.exists() && propsFile.isFile()) {
                FileInputStream in = new FileInputStream(propsFile);
                try {
                    result.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Applies only keys that are present and parse. A malformed value leaves the current setting
     * in place, so a later file changes only the keys it sets correctly.
     */
    private void loadSettings(File cloverPropertiesFile) {
        Properties props = loadProperties(cloverPropertiesFile);
        try {
            String span = props.getProperty(SPAN_KEY);
            if (span != null) {
                setSpan(new Interval(span));
            }
        } catch (NumberFormatException e) {
        }
        try {
            String tabWidth = props.getProperty(TAB_WIDTH_KEY);
            if (tabWidth != null) {
                setTabWidth(Integer.parseInt(tabWidth));
            }
        } catch (NumberFormatException e) {
        }
    }

    public void setSourcePath(PathList sourcePath) {
        this.sourcePath = sourcePath;
    }
    public PathList getSourcePath() {
        return sourcePath;
    }

    public static ViewerSettings fromEnvironment() {
        ViewerSettings settings = new ViewerSettings();
        String cp = CloverVersionInfo.getCloverJarPath();
        if(cp != null) {
            File cpFile = new File(cp);
            File cpDir = cpFile.getParentFile();
            if(cpDir != null) {
                settings.loadSettings(new File(cpDir, PROPERTIES_FILE_NAME));
            }
        }
        // Loaded after the jar-directory file, so its keys override that file's.
        settings.loadSettings(new File(System.getProperty("user.home", ""), PROPERTIES_FILE_NAME));
        return settings;
    }

    /**
     * Reads, modifies and writes the home file: existing keys survive and the two viewer keys are
     * overwritten, so a tab width of 4 is stored as viewer.tabWidth=4. Nothing is written when
     * user.home is unset or is not a directory, and write errors are swallowed.
     */
    public void saveProperties() {
        String homePath = System.getProperty("user.home");
        if (homePath != null) {
            File dir = new File(homePath);
            if (dir.exists() && dir.isDirectory()) {
                File cloverPropertiesFile = new File(dir, PROPERTIES_FILE_NAME);
                Properties props = loadProperties(cloverPropertiesFile);
                props.setProperty(SPAN_KEY, getSpan().toString());
                props.setProperty(TAB_WIDTH_KEY, "" + getTabWidth());
                try {
                    FileOutputStream out = new FileOutputStream(cloverPropertiesFile);
                    try {
                        props.store(out, "Clover properties");
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    private static void printUsage(String error) {
        System.err.println();
        if(error != null) System.err.println("  *** ERROR: " + error);
        System.err.println();
        System.err.println("  USAGE: " + Viewer.class.getName() + " [OPTIONS] PARAMS\n\n" +
                "  PARAMS:\n" +
                "    -i, --initstring <string>\tclover initstring\n\n"+
                "  OPTIONS:\n" +
                "    -p, --sourcepath\t\tThe sourcepath that Clover should search on for source files.\n\n"+
                "    -tw, --tabwidth <int>\t number of spaces a tab should be rendered as. default is " + DEFAULT_TAB_WIDTH +".\n\n" +
                "    -s, --span <interval>\tSpecifies how far back in time to\n" +
                "\t\t\t\tinclude coverage recordings from since the last Clover build. In Interval\n" +
                "\t\t\t\tformat. \"60s\" = 60 seconds, \"1h\" = 1 hour, \"1d\" = 1 day etc.\n\n");

    }

    /**
     * Each option takes its value from the next element through args[++i]. An option given last
     * makes that index run past the end, which is caught below as a missing parameter. The first
     * error prints usage and returns false, keeping whatever options were applied before it. For
     * example, {"-tw", "4", "-i", "db"} sets tab width 4 and init string db and returns true.
     */
    public boolean parseArgs(String[] args) {
        try {
            for (int i=0; i<args.length; i++) {
                if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    setInitString(args[++i]);
                } else if (args[i].equals("-p") || args[i].equals("--sourcepath")) {
                    setSourcePath(new PathList(args[++i]));
                } else if (args[i].equals("-s") || args[i].equals("--span")) {
                    try {
                        setSpan(new Interval(args[++i]));
                    } catch (NumberFormatException e) {
                        printUsage("Invalid interval format. Should be integer followed by unit (s, m, h, d, w).");
                        return false;
                    }
                } else if (args[i].equals("-tw") || args[i].equals("--tabwidth")) {
                    try {
                        int width = Integer.parseInt(args[++i]);
                        // The range is inclusive: 0 and 10 are accepted, while 11 or -1 print
                        // usage and fail.
                        if(width<0 || width>MAX_TAB_WIDTH) {
                            printUsage("illegal tab width value, must be in range 0.."+MAX_TAB_WIDTH);
                            return false;
                        }
                        setTabWidth(width);
                    } catch(NumberFormatException e) {
                        printUsage("ignoring illegal tab width: " + e.getMessage());
                        return false;
                    }
                } else {
                    printUsage("Unknown parameter \"" + args[i] + "\"");
                    return false;
                }
            }
            // Checked after the loop, so -i may appear anywhere, and an init string this object
            // already holds also passes.
            if (getInitString() == null) {
                printUsage("You must specify an initstring.");
                return false;
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage("Missing a parameter.");
            return false;
        }
    }

    /**
     * Emits only values that differ from the defaults, in the order -i, -p, -s, -tw. For example,
     * init string db and tab width 4 with the default span give {"-i", "db", "-tw", "4"}.
     */
    public String[] toArgs() {
        List args = new LinkedList();
        if (getInitString() != null) {
            args.add("-i"); args.add(getInitString());
        }
        if (getSourcePath() != null) {
            args.add("-p"); args.add(getSourcePath().toString());
        }
        // Compared by reference, so only the DEFAULT_SPAN object itself is left out. The span is
        // written with toSensibleString, while saveProperties uses toString.
        if (getSpan() != DEFAULT_SPAN) {
            args.add("-s"); args.add(getSpan().toSensibleString());
        }
        if(getTabWidth() != DEFAULT_TAB_WIDTH) {
            args.add("-tw"); args.add(""+getTabWidth());
        }


        return (String[]) args.toArray(new String[]{});
    }

}
