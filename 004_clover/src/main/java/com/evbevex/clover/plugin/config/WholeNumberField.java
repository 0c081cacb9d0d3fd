/*
 * Provides a text field that holds only decimal digits and reads and writes its content as an int.
 * The document model drops non-digits on insert and beeps, and a US-locale format without grouping
 * converts between int and text.
 */
package com.evbevex.clover.plugin.config;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class WholeNumberField extends JTextField {
    private Toolkit toolkit = Toolkit.getDefaultToolkit();
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    public WholeNumberField(int value, int columns) {
        super(columns);

        // Without grouping, 1234 formats as "1234"; the comma in "1,234" would be stripped by the
        // digit-only document.
        this.numberFormat.setParseIntegerOnly(true);
        this.numberFormat.setGroupingUsed(false);

        setValue(value);
    }

    public int getValue() {
        int value = 0;

        try {
            // Empty text throws ParseException, so the field beeps and 0 is returned.
            value = this.numberFormat.parse(getText()).intValue();
        }
        catch (ParseException e) {
            this.toolkit.beep();
        }

        return value;
    }

    public void setValue(int value) {
        setText(this.numberFormat.format(value));
    }

    /**
     * Runs inside the JTextField constructor, before this class's field initializers; the document
     * reads toolkit only on insert, when it is already set.
     */
    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    protected class WholeNumberDocument extends PlainDocument {
        protected WholeNumberDocument() {
        }

        // Keeps only the digits of the inserted text and beeps for every rejected character.
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            char[] source = str.toCharArray();
            char[] result = new char[source.length];
            int j = 0;

            // For "12a3", result receives 1, 2 and 3, one beep sounds for the letter, and "123" is
            // inserted.
            for (int i = 0; i < result.length; i++) {
                if (Character.isDigit(source[i])) {
                    result[j++] = source[i];
                }
                else {
                    toolkit.beep();
                }
            }

            super.insertString(offs, new String(result, 0, j), a);
        }
    }

    static Toolkit toolkitOf(WholeNumberField outer){
		return outer.toolkit;
	}
}
