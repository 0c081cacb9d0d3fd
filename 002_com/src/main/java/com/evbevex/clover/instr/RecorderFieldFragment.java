/*
 * Generates the source of the field through which instrumented code reaches its coverage recorder.
 * In inline mode, or when a USECLASS directive has set useCache, the recorder name is split at its
 * last dot into a holder class and a field. A static nested class is then emitted whose static
 * initializer checks the build magic, obtains the recorder and reports failures on standard error.
 * Otherwise a single public static field is initialized directly. In both forms the data path is
 * embedded as a char array literal.
 */
package com.evbevex.clover.instr;

import dalmetra.CloverVersionInfo;

/**
 * Used to add field for accessing the Clover recorder.
 */
public class RecorderFieldFragment extends SourceFragment {

    /**
     * Forces the holder-class form even when the options do not ask for it.
     */
    private boolean inline;

    // Public

    public RecorderFieldFragment(boolean inline) {
        this.inline = inline;
    }

    // SourceFragment implementation

    public void instrument(InstrumentationContext context) {
        String extraargs = "";
        // Modes 1 and 2 (threadCount) pass maxLines as an extra argument, and mode 2 also adds ", true".
        // For example, mode 2 with argument 5 appends ",5, true"; other modes add nothing.
        if (context.getSourceContext().threadCount == 1 || context.getSourceContext().threadCount == 2) {
            extraargs = "," + context.getSourceContext().maxLines;
            if (context.getSourceContext().threadCount == 2) {
                extraargs = extraargs + ", true";
            }
        }

        // The recorder name is read at instrument time, so it must be set in the context
        // beforehand. In the holder-class form it must contain a dot, otherwise lastIndexOf
        // returns -1 and substring throws.
        String rName = context.getRecorderName();
        String txt;
        if (context.getSourceContext().useCache || inline) {
            // Only the last dot splits: A.R gives class A and field R, and A.B.R gives A.B and R.
            String cName = rName.substring(0, rName.lastIndexOf('.'));
            String fName = rName.substring(rName.lastIndexOf('.') + 1);

            // The instrument-time build magic is written as a long literal and compared at class
            // initialization with the runtime value; a mismatch only prints a warning. Any
            // Throwable from obtaining the recorder is caught and printed, which leaves the field
            // at its default null.
            txt = "static class " + cName + "{" +
                    "static " + (recorderClass == null ? (recorderClass = loadClass("dalmetra.Recorder")) : recorderClass).getName() + " " + fName + ";" +
                    "static{try{if(" + CloverVersionInfo.getBuildMagic() + "L!=" + (cloverVersionInfoClass == null ? (cloverVersionInfoClass = loadClass("dalmetra.CloverVersionInfo")) : cloverVersionInfoClass).getName() + ".getBuildMagic())" +
                    "{java.lang.System.err.println(\"" +
                    "[CLOVER] WARNING: The Clover version used in instrumentation does not match the runtime version." +
                    " You need to run instrumented classes against the same version of Clover that you instrumented with." +
                    "\");}" +
                    fName + " = " + (recorderFactoryClass == null ? (recorderFactoryClass = loadClass("dalmetra.CoverageDatabase")) : recorderFactoryClass).getName() +
                    ".getRecorder(" + toCharArrayLiteral(context.getFileContext().getDataPath()) +
                    "," + context.getFileContext().getTimestamp2() + "L" + extraargs + ");" +
                    "}catch (Throwable t) {java.lang.System.err.println(\"" +
                    "[CLOVER] FATAL ERROR: Clover could not be initialised. Are you sure you have Clover in the runtime classpath?" +
                    " (\"+t.getClass()+\":\"+ t.getMessage()+\")\");}}}";
        } else {
            // Direct form: the field is initialized in its static declaration, so a failure in
            // getRecorder propagates out of the enclosing class's initialization.
            txt = "public static " + (recorderClass == null ? (recorderClass = loadClass("dalmetra.Recorder")) : recorderClass).getName() + " " + rName + " = " +
                    (recorderFactoryClass == null ? (recorderFactoryClass = loadClass("dalmetra.CoverageDatabase")) : recorderFactoryClass).getName() +
                    ".getRecorder(" + toCharArrayLiteral(context.getFileContext().getDataPath()) +
                    "," + context.getFileContext().getTimestamp2() +
                    "L" + extraargs + ");";
        }

        setText(txt);
    }

    // Private

    private String toCharArrayLiteral(String s) {
        // Each character becomes its decimal code, separated by commas. For "ab" the result is new
        // char[] {97,98}, and an empty string gives new char[] {}.
        String r = "new char[] {";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            r += ((int) c);
            if (i + 1 < s.length()) {
                r += ",";
            }
        }
        r += "}";

        return r;
    }

    // Statics

    /** Cached <code>dalmetra.Recorder</code> class. */
    static Class recorderClass;

    /** Cached <code>dalmetra.CloverVersionInfo</code> class. */
    static Class cloverVersionInfoClass;

    /** Cached <code>dalmetra.CoverageDatabase</code> class. */
    static Class recorderFactoryClass;

    /**
     * A Class.forName failure is rethrown as NoClassDefFoundError, so a missing class surfaces as
     * an Error at the first use of that cache.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
