package com.evbevex.clover.ant;

import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * Ant-style path patterns: "*" matches within one path segment and "**" matches any number of
 * segments, so "**&#47;*.java" matches "a/b/C.java". Either separator may be used.
 */
public class PatternMatcher {

    public static boolean match(String pattern, String path) {
        return SelectorUtils.matchPath(pattern, path);
    }

    public static boolean matches(String pattern, String path, boolean caseSensitive) {
        return SelectorUtils.matchPath(pattern, path, caseSensitive);
    }
}
