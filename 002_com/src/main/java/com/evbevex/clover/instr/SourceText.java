package com.evbevex.clover.instr;

import antlr.CommonHiddenStreamToken;

/**
 * Collection of methods for working with fragments of source code. In
 * particular:
 *
 * <ul>
 * <li>finding the text represented between markers;</li>
 * <li>inspection of JavaDoc</li>
 * </ul>
 */
public class SourceText {

    private static final String DEPRECATED_TAG = "@deprecated";

    // Public


    /**
     * Extract the text between the two markers.
     *
     * @param start The token marking the start of the text
     * @param end   The token markign the end of the text
     * @return The text between the markers
     */
    public static String textBetween(u start, u end) {
        // Follows getNext from start up to end inclusive. If end is never reached, the rest of the
        // list is included; a null start gives "".
        StringBuffer sb = new StringBuffer();
        u current = start;
        u previous = null;

        while (current != null) {
            if (previous != null) {
                // Any amount of whitespace after the previous token becomes one space, and none
                // gives no space. For example, "foo" followed by "(" with nothing between joins as
                // "foo(".
                if (hasWhitespace(previous)) {
                    sb.append(" ");
                }
            }

            sb.append(current.getText());
            if (current == end) {
                break;
            }
            previous = current;

            current = current.getNext();
        }

        return sb.toString();
    }

    /**
     * Check whether whitespace follows the given token.
     */
    public static boolean hasWhitespace(u t) {
        // Scans the whole i() chain, so whitespace after a comment still counts.
        CommonHiddenStreamToken child = t.getHiddenAfter();

        while (child != null) {
            if (TokenTypes.WHITESPACE == child.getType()) {
                return true;
            }

            child = child.getHiddenAfter();
        }

        return false;
    }

    /**
     * Check whether this token is marked as deprecated in the JavaDoc.
     *
     * @param marker Start token of the entity
     * @return True if the entity is deprecated, false otherwise
     */
    public static boolean isDeprecated(u marker) {
        // Hidden tokens after the previous token, or the parser's initial hidden tokens at the first token
        CommonHiddenStreamToken doc = (marker.getPrevious() != null) ? marker.getPrevious().getHiddenAfter() : marker.getParser().getInitialHiddenToken();

        while (doc != null) {
            if (TokenTypes.ML_COMMENT == doc.getType() &&
                doc.getText().startsWith("/**") &&
                doc.getText().indexOf(DEPRECATED_TAG) >= 0) {
                return true;
            }

            doc = doc.getHiddenAfter();
        }

        return false;
    }
}
