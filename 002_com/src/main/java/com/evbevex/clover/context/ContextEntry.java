/*
 * Holds one user-defined context: its type (method or statement), a numeric index, an id, a
 * regular expression and, once set, the compiled pattern. toString writes "id:index:regexp"
 * without the type, and the registry prefixes "M:" or "S:" when saving. fromString reverses that
 * full line, returning null for any line it cannot parse.
 */
package com.evbevex.clover.context;

import org.apache.oro.text.regex.Pattern;

public class ContextEntry {
    private int type;
    private int index;
    private String id;
    private String regexp;
    /**
     * Not set by either constructor; it stays null until setPattern is called with the compiled
     * regexp.
     */
    private Pattern pattern;

    public static final int TYPE_METHOD = 0;
    public static final int TYPE_STATEMENT = 1;


    public ContextEntry() {

    }

    public ContextEntry(int type, int index, String id, String regexp) {
        this.type = type;
        this.index = index;
        this.id = id;
        this.regexp = regexp;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Compares only regexp and id, so entries differing just in index or type count as equivalent.
     */
    public boolean isEquivalent(ContextEntry entry) {
        return getRegexp().equals(entry.getRegexp()) && getId().equals(entry.getId());
    }

    public String toString() {
        return id + ":" + index +":" + regexp;
    }

    /**
     * Example: "M:prop:3:.*get.*" gives type METHOD, end1=6, id "prop", end2=8, index "3" and
     * regexp ".*get.*"; because only the first two colons after the prefix split fields, the
     * regexp may contain colons.
     */
    public static ContextEntry fromString(String line) {
        ContextEntry entry = null;
        int type = -1;
        if (line.charAt(0) == 'M') {
            type = TYPE_METHOD;
        }
        else if (line.charAt(0) == 'S') {
            type = TYPE_STATEMENT;
        }
        // An unrecognised first character leaves type at -1, so null is returned.
        if (type >= 0) {
            // extract id
            int end1 = line.indexOf(":",2);
            if (end1 > 0) {
                String id = line.substring(2,end1);
                int end2 = line.indexOf(":", end1+1);
                // end2+1 < length requires a non-empty regexp; otherwise the result stays null.
                if (end2 > 0 && end2+1 < line.length()) {
                    try {
                        String indexString = line.substring(end1+1, end2);
                        String regexp = line.substring(end2+1);
                        int index = Integer.parseInt(indexString);
                        entry = new ContextEntry(type, index, id, regexp);
                    }
                    catch (NumberFormatException e) {

                    }

                }

            }

        }

        return entry;
    }
}
