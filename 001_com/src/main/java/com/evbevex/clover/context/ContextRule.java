/*
 * Holds one named context: a regexp with a type (method or simple), an integer index, enabled and
 * changed flags, and a compiled pattern that is only set from outside through setPattern. toString
 * writes a colon-separated line, and fromString reads that full form back, along with a shorter
 * name:index:regexp form and a comma-separated form that starts with the enabled flag.
 * isEquivalent compares only name and regexp, while equals also compares index, type and both
 * flags. isValid passes the checks to ContextRegistry.validationError.
 */
package com.evbevex.clover.context;

import java.util.StringTokenizer;

public class ContextRule {
    private int type = TYPE_METHOD;
    private int index = -1;
    private String name;
    private String regexp;
    /**
     * Left out of the copy constructor, equals, hashCode and toString, so a copied or parsed rule
     * has a null pattern until one is set.
     */
    private org.apache.oro.text.regex.Pattern pattern = null;
    private boolean enabled = true;
    private boolean changed = false;


    // constants
    public static final int TYPE_METHOD = 0;
    public static final int TYPE_SIMPLE = 1;

    public ContextRule() {
    }

    public ContextRule(int type, int index, String name, String regexp) {
        this.type = type;
        this.index = index;
        this.name = name;
        this.regexp = regexp;
    }

    /**
     * Uses -1 as the index, the same value as the field default.
     */
    public ContextRule(int type, String name, String regexp) {
        this(type, -1, name, regexp);
    }

    /**
     * Copy ctor
     */
    public ContextRule(ContextRule old) {
        // The pattern is not copied.
        this.type = old.type;
        this.index = old.index;
        this.name = old.name;
        this.regexp = old.regexp;
        this.changed = old.changed;
        this.enabled = old.enabled;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public org.apache.oro.text.regex.Pattern getPattern() {
        return pattern;
    }

    public void setPattern(org.apache.oro.text.regex.Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Type, index and flags are ignored. A null regexp or name on this rule, or a null argument,
     * throws NullPointerException.
     */
    public boolean isEquivalent(ContextRule rule) {
        return getRegexp().equals(rule.getRegexp())
                && getName().equals(rule.getName());
    }

    /**
     * @return null if there are no validation errors, otherwise returns error message
     */
    public String isValid() {
        // A null regexp is checked as the empty string, so only the name and the compile of an
        // empty pattern are tested.
        return ContextRegistry.validationError(name, (regexp == null) ? "" : regexp);
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof ContextRule)) {
            return false;
        }
        ContextRule dupe = (ContextRule) o;

        return this.index == dupe.index
                && this.type == dupe.type
                && objectsEqual(name, dupe.name)
                && objectsEqual(regexp, dupe.regexp)
                && enabled == dupe.enabled
                && changed == dupe.changed;
    }

    public int hashCode() {
        // Sums the hashes of the four fields that equals compares besides the flags, so equal
        // rules always get equal hashes.
        return new Integer(index).hashCode()
                + new Integer(type).hashCode()
                + (name != null ? name.hashCode() : 0)
                + (regexp != null ? regexp.hashCode() : 0);

    }

    private boolean objectsEqual(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }

        return o1.equals(o2);
    }

    public String toString() {
        String out = "";
        // Any other type writes no prefix, so the line starts with ':' and fromString returns null
        // for it.
        switch (type) {
            case TYPE_METHOD:
                out += "M";
                break;
            case TYPE_SIMPLE:
                out += "S";
                break;
        }

        // The regexp goes last so it may hold colons: method rule foo, index 3, enabled,
        // unchanged, regexp a:b gives "M:foo:3:true:false:a:b".
        out += ":" + name + ":" + index + ":" + enabled + ":" + changed + ":" + regexp;
        return out;
    }

    public static ContextRule fromString(String data) {

        if (data.startsWith("M:") || data.startsWith("S:")) {
            int p0 = data.indexOf(":", 2);
            if (p0 == -1) {
                return null;
            }

            int p1 = data.indexOf(":", p0 + 1);
            if (p1 == -1) {
                return null;
            }

            int p2 = data.indexOf(":", p1 + 1);
            if (p2 == -1) {
                return parseShortEntry(data);
            }

            // With three colons after the prefix, a true/false segment picks the full form.
            // Otherwise the line is short: "M:foo:3:a:b" has flag segment "a", so it parses as
            // index 3 with regexp "a:b".
            String flag = data.substring(p1 + 1, p2);
            if (!(flag.equals("true") || flag.equals("false"))) {
                return parseShortEntry(data);
            }


            return parseFullEntry(data);
        }
        // A line that starts with a boolean is taken as the comma-separated form.
        if (data.startsWith("true") || data.startsWith("false")) {
            return parseTokens(data);
        }

        return null;
    }

    private static ContextRule parseFullEntry(String data) {
        ContextRule rule = null;
        String nameString = null;
        String enabledString = null;
        String indexString;
        String changedString;
        String regexpString;

        int contextType = -1;

        // Only reached through fromString, which has already checked for an M or S prefix.
        if (data.charAt(0) == 'M') {
            contextType = TYPE_METHOD;
        } else {
            contextType = TYPE_SIMPLE;
        }
        int p0;
        p0 = data.indexOf(":", 2);

        if (p0 > 0) {
            nameString = data.substring(2, p0);

            int p1;
            int p2;
            int p3;
            int index;
            p1 = data.indexOf(":", p0 + 1);
            p2 = data.indexOf(":", p1 + 1);
            p3 = data.indexOf(":", p2 + 1);

            // Anything after the fourth colon is the regexp, and it may be empty.
            if (p3 > 0 && p3 + 1 <= data.length()) {
                boolean enabled;
                boolean changed;
                try {
                    indexString = data.substring(p0 + 1, p1);
                    enabledString = data.substring(p1 + 1, p2);
                    changedString = data.substring(p2 + 1, p3);
                    regexpString = data.substring(p3 + 1);

                    index = Integer.parseInt(indexString);
                    // Anything other than "true" (in any case) reads as false. The changed flag is
                    // not checked by fromString.
                    enabled = Boolean.valueOf(enabledString).booleanValue();
                    changed = Boolean.valueOf(changedString).booleanValue();


                    rule = new ContextRule(contextType, index, nameString, regexpString);
                    rule.setEnabled(enabled);
                    rule.setChanged(changed);

                } catch (NumberFormatException e) {
                    /* invalid data */
                }
            }
        }
        return rule;
    }

    private static ContextRule parseShortEntry(String data) {
        ContextRule rule = null;
        String nameString = null;
        String indexString;
        String regexpString;

        int contextType = -1;

        if (data.charAt(0) == 'M') {
            contextType = TYPE_METHOD;
        } else {
            contextType = TYPE_SIMPLE;
        }
        int p0;
        p0 = data.indexOf(":", 2);
        if (p0 > 0) {
            nameString = data.substring(2, p0);
            int p1;
            int index;

            p1 = data.indexOf(":", p0 + 1);
            // Needs at least one character after the second colon, so unlike the full form the
            // short form rejects an empty regexp.
            if (p1 > 0 && p1 + 1 < data.length()) {

                try {
                    indexString = data.substring(p0 + 1, p1);
                    regexpString = data.substring(p1 + 1);

                    index = Integer.parseInt(indexString);

                    rule = new ContextRule(contextType, index, nameString, regexpString);
                } catch (NumberFormatException e) {
                    /* invalid data */
                }
            }
        }

        return rule;
    }

    private static ContextRule parseTokens(String data) {
        ContextRule rule = new ContextRule();
        String regexp;

        // Commas are returned as tokens, so five fields, their five commas and the regexp need at
        // least 10 tokens. For "true,0,2,false,foo,a,b" the leftover tokens "a", "," and "b"
        // rebuild the regexp "a,b".
        StringTokenizer st = new StringTokenizer(data, ",", true);
        if (st.countTokens() < 10) {
            return null;
        }

        rule.enabled = Boolean.valueOf(st.nextToken()).booleanValue();
        st.nextToken(); //,
        // Type and index are numbers here and are not checked against the two constants. A
        // non-numeric value throws NumberFormatException out of this method.
        rule.type = Integer.parseInt(st.nextToken());
        st.nextToken(); //,
        rule.index = Integer.parseInt(st.nextToken());
        st.nextToken(); //,
        rule.changed = Boolean.valueOf(st.nextToken()).booleanValue();
        st.nextToken(); //,
        rule.name = st.nextToken();
        st.nextToken(); //,
        regexp = "";
        while (st.hasMoreTokens()) {
            regexp += st.nextToken();
        }
        rule.regexp = regexp;

        return rule;
    }

}
