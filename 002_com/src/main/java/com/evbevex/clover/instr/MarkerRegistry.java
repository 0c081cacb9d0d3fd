/*
 * Collects token ranges found in a source file. Plain markers are delimited by a start and an end
 * token; method markers also carry a middle token that ends the signature. Both kinds are kept in
 * insertion order in separate lists and fetched by index. Each marker builds its text lazily from
 * the token chain with SourceText.textBetween and caches it. A root token is also held so that the
 * parser can set its instrumented state after a pass.
 */
package com.evbevex.clover.instr;

import java.util.LinkedList;
import java.util.List;

/**
 * Registry of markers to be (or currently available for) instrumentation.
 */
public class MarkerRegistry {

    private String name = "";

    /**
     * Token whose instrumented state CloverDirectiveParser.instrument sets after a pass in which
     * any token had fragments.
     */
    private u root;

    /**
     * Method markers are kept apart from plain markers, so countMarkers and getMarker never see
     * them.
     */
    private List markers = new LinkedList();
    private List methodMarkers = new LinkedList();

    // Public

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public u getRoot() {
        return root;
    }

    public void setRoot(u root) {
        this.root = root;
    }

    public void addMethodMarker(u start, u middle, u end) {
        methodMarkers.add(new MethodMarker(start, middle, end));
    }

    public int countMethodMarkers() {
        return methodMarkers.size();
    }

    public MethodMarker getMethodMarker(int index) {
        // The index must lie in 0 to countMethodMarkers() minus one, otherwise List.get throws
        // IndexOutOfBoundsException.
        return (MethodMarker) methodMarkers.get(index);
    }

    public int countMarkers() {
        return markers.size();
    }

    public Marker getMarker(int index) {
        return (Marker) markers.get(index);
    }

    public void addMarker(u start, u end) {
        markers.add(new Marker(start, end));
    }

    // Marker

    /**
     * Represents a source artifact, delimited by a start and an end token,
     * that may be instrumented.
     */
    public static class Marker {

        private u startToken;
        private u endToken;

        /**
         * Cached on the first getText call. Later setStartToken or setEndToken calls do not clear
         * it, so the earlier text is kept.
         */
        private String text;

        // Public

        public Marker(u startToken, u endToken) {
            this.startToken = startToken;
            this.endToken = endToken;
        }

        public u getStartToken() {
            return startToken;
        }

        public void setStartToken(u startToken) {
            this.startToken = startToken;
        }

        public u getEndToken() {
            return endToken;
        }

        public void setEndToken(u endToken) {
            this.endToken = endToken;
        }

        /**
         * Extract the text between the two markers.
         *
         * @return The source text that this marker describes
         */
        public String getText() {
            if (text == null) {
                // textBetween walks next links from the start token, so if the end token is never
                // reached the text runs to the last token in the chain.
                text = SourceText.textBetween(getStartToken(), getEndToken());
            }

            return text;
        }
    }

    // MethodMarker

    /**
     * Represents a Java method declaration.
     *
     * @see Marker
     */
    public static class MethodMarker extends Marker {

        private u middleToken;

        private String signature;

        // Public

        public MethodMarker(u startToken, u middleToken, u endToken) {
            super(startToken, endToken);
            this.middleToken = middleToken;
        }

        public u getMiddleToken() {
            return middleToken;
        }

        public void setMiddleToken(u middleToken) {
            this.middleToken = middleToken;
        }

        public String getSignature() {
            if (signature == null) {
                // The signature spans the start token through the middle token inclusive, with a
                // single space wherever whitespace followed a token.
                signature = SourceText.textBetween(getStartToken(), getMiddleToken());
            }

            return signature;
        }
    }
}
