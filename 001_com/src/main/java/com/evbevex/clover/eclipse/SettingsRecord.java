/*
 * Holds one settings entry: a name and label, a count, enabled and included flags, and an order.
 * Through toString it becomes one comma-separated line, which the String constructor parses back
 * into an entry. A copy constructor duplicates an entry field by field, and isValid hands the name
 * and label to ContextRegistry for checking.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.context.ContextRegistry;

import java.util.StringTokenizer;

public class SettingsRecord {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ALL = 1;

    private String name;
    private String label;
    private int count;
    private boolean enabled;
    private boolean included = true;
    private int order;

    {
        this.count = 0;
        this.order = -1;
    }

    public SettingsRecord() {
    }

    /**
     * The delimiter flag makes each comma a token of its own, so every bare nextToken() skips one
     * comma. For example, "true,3,1,false,ctx,a,b" gives enabled true, count 3, order 1, included
     * false, name "ctx" and label "a,b". Boolean.valueOf turns any text other than "true"
     * (ignoring case) into false. A non-numeric count or order throws NumberFormatException. A
     * record that ends before the comma after the name throws NoSuchElementException.
     */
    public SettingsRecord(String record) {

        StringTokenizer st = new StringTokenizer(record, ",", true);
        this.enabled = Boolean.valueOf(st.nextToken()).booleanValue();
        st.nextToken();
        this.count = Integer.parseInt(st.nextToken());
        st.nextToken();
        this.order = Integer.parseInt(st.nextToken());
        st.nextToken();
        this.included = Boolean.valueOf(st.nextToken()).booleanValue();
        st.nextToken();
        this.name = st.nextToken();
        st.nextToken();
        String label = "";

        // the label is the rest of the record and may itself contain commas
        while (st.hasMoreTokens()) {
            // Both comma tokens and text tokens are appended, so the label's own commas survive.
            label += st.nextToken();
        }

        this.label = label;
    }

    public SettingsRecord(SettingsRecord source) {
        this.name = source.name;
        this.label = source.label;
        this.count = source.count;
        this.enabled = source.enabled;
        this.included = source.included;
        this.order = source.order;
    }

    public String getName() {
        return name;
    }

    public void setName(String string) {
        name = string;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String string) {
        label = string;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int i) {
        count = i;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Fields are written in the order the String constructor reads them. The trailing label may
     * contain commas, but the name must not, or parsing would split it.
     */
    public String toString() {
        return "" + isEnabled() +
                "," + getCount() +
                "," + getOrder() +
                "," + isIncluded() +
                "," + getName() +
                "," + getLabel();
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean b) {
        included = b;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int i) {
        order = i;
    }

    /**
     * @return null if there are no validation errors, otherwise returns error message
     */
    public String isValid() {
        // A null label is checked as an empty string.
        return ContextRegistry.validationError(name, label != null ? label : "");
    }

}
