package dalmetra;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;

/**
 * Version facts about the running build. Instrumented code loads this class by name and compares
 * {@link #getBuildMagic()} with the value written into it, so the name and the signatures stay fixed.
 */
public class CloverVersionInfo {

    /** The prefix the HTML report puts before its page titles. */
    public static final String TITLE_PREFIX = "Coverage Report: ";

    /** The build stamp; the instrumenter's file header carries the same number. */
    private static final long BUILD_MAGIC = 20040709134334656L;

    private CloverVersionInfo() {
    }

    public static long getBuildMagic() {
        return BUILD_MAGIC;
    }

    /**
     * The absolute path of the jar, or classes folder, this class was loaded from; null when it
     * cannot be found out.
     */
    public static String getCloverJarPath() {
        try {
            CodeSource src = CloverVersionInfo.class.getProtectionDomain().getCodeSource();
            URL url = src == null ? null : src.getLocation();
            if (url == null || !"file".equals(url.getProtocol())) {
                return null;
            }
            return new File(url.toURI()).getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
