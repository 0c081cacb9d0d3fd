package com.evbevex.clover.ant;

/**
 * Holds the class loader that can load the JDK compiler (for example one over tools.jar). When
 * set, JavacTask runs an in-process compile with it as the thread's context class loader. Null
 * means the compiler is loaded the usual way.
 */
public class CompilerLoader {

    private static ClassLoader classLoader;

    public static synchronized void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    public static synchronized ClassLoader getClassLoader() {
        return classLoader;
    }
}
