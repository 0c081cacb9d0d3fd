package com.evbevex.clover.ant;

import java.io.File;

/**
 * The JDK home whose javac a forked compile runs. Null means the javac that Ant finds itself.
 */
public class JavacLocator {

    public static String jdkHome;

    /**
     * @return the javac executable under jdkHome, or null when no JDK home is set or it has no
     * javac.
     */
    public static String getJavacExecutable() {
        String home = jdkHome;
        if (home == null) {
            return null;
        }
        File bin = new File(home, "bin");
        File javac = new File(bin, "javac");
        if (!javac.isFile()) {
            javac = new File(bin, "javac.exe");
        }
        return javac.isFile() ? javac.getAbsolutePath() : null;
    }
}
