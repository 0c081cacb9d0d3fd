/*
 * What MarkerCollector finds in one source file: its package, the token ranges of its methods
 * and statements (FileInstrumenter matches the regexp contexts against their text) and the
 * per-file switch of the recorder declarations.
 */
package com.evbevex.clover.instr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileMarkers {

    private final File source;
    /**
     * "" for the default package.
     */
    private String packageName = "";
    private final List markers = new ArrayList();
    private final List methodMarkers = new ArrayList();
    private final Changes changes = new Changes();

    public FileMarkers(File source) {
        this.source = source;
    }

    public File getSource() {
        return source;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void addMarker(v start, v end) {
        markers.add(new Marker(start, end));
    }

    public void addMethodMarker(v start, v middle, v end) {
        methodMarkers.add(new MethodMarker(start, middle, end));
    }

    public int getMarkerCount() {
        return markers.size();
    }

    public Marker getMarker(int index) {
        return (Marker) markers.get(index);
    }

    public int getMethodMarkerCount() {
        return methodMarkers.size();
    }

    public MethodMarker getMethodMarker(int index) {
        return (MethodMarker) methodMarkers.get(index);
    }

    public Changes getChanges() {
        return changes;
    }

    /**
     * The tokens from start to end, each joined to the one before by one space where whitespace
     * or a comment stood between them: "public  int\tgetX ()" gives "public int getX ()".
     */
    static String textBetween(v start, v end) {
        StringBuffer sb = new StringBuffer();
        for (v curr = start; curr != null; curr = curr.getNext()) {
            if (curr != start && curr.getPrevious() != null && curr.getPrevious().getHiddenAfter() != null) {
                sb.append(' ');
            }
            sb.append(curr.getText());
            if (curr == end) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Set once the file has been instrumented; the recorder declarations are written only then.
     */
    public static class Changes {
        private boolean changed;

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }
    }

    /**
     * A statement: its first and last token.
     */
    public static class Marker {
        private final v startNode;
        private final v endNode;
        private String text;

        Marker(v startNode, v endNode) {
            this.startNode = startNode;
            this.endNode = endNode;
        }

        public v getStartNode() {
            return startNode;
        }

        public v getEndNode() {
            return endNode;
        }

        public String getText() {
            if (text == null) {
                text = textBetween(startNode, endNode);
            }
            return text;
        }
    }

    /**
     * A method or constructor: from its first modifier to the end of its body; the signature
     * runs to the token before the body.
     */
    public static class MethodMarker extends Marker {
        private final v middleNode;
        private String signature;

        MethodMarker(v startNode, v middleNode, v endNode) {
            super(startNode, endNode);
            this.middleNode = middleNode;
        }

        public String getSignature() {
            if (signature == null) {
                signature = textBetween(getStartNode(), middleNode);
            }
            return signature;
        }
    }
}
