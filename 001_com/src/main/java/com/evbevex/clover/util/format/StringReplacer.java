/*
 * Replaces each occurrence of a string, scanning left to right without rescanning inserted text,
 * so replacing "aa" with "b" in "aaa" gives "ba".
 */
package com.evbevex.clover.util.format;

public class StringReplacer {

    public static String replace(String s, String find, String replace) {
        StringBuffer sb = new StringBuffer(s.length());
        int idx = 0;
        while (idx < s.length()) {
            String over = s.substring(idx);
            if (over.startsWith(find)) {
                sb.append(replace);
                idx += find.length();
            } else {
                sb.append(s.charAt(idx));
                idx++;
            }
        }
        return sb.toString();
    }

}
