/*
 * Converts package names and coverage entries into the relative URLs, anchors and display strings
 * used by the HTML report's pages. Package paths are derived from dotted names, with each segment
 * becoming one directory level. This keeps links between package pages and back to the root
 * consistent. The bar-width and number helpers size and format coverage figures for display.
 */
package com.evbevex.clover.reporters.html;

import com.evbevex.clover.CoverageSummary;

import com.evbevex.clover.reporting.util.PercentFormatter;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Provides utility functions used to determine the path of a package or
 * source file in the report.
 *
 *
 */
public class ReportPaths {

    public String getPercentStr(float pcnt) {
        return PercentFormatter.formatPercent( pcnt);
    }

    /**
     * @return the path to a package within the output (with a trailing '/').
     */
    public String getPkgURLPath(String pkg) {
        return pkg.replace('.','/') + "/";
    }

    public String getPkgURLPath(String pkg, String filename) {
        return pkg.replace('.','/') + "/" + filename;
    }

    /**
     * @return the relative path from the file's name to the root directory
     */
    public String getRootRelPath(String pkg) {
        // Each package segment adds one "../", so "a.b.c" yields "../../../", and the empty
        // default package yields "" because it already sits at the root.
        int len = pkg.length();
        if (len==0) return "";

        StringBuffer buf = new StringBuffer(len);
        buf.append("../");
        for (int i=0; i<len; i++) {
            if (pkg.charAt(i)=='.') {
                buf.append("../");
            }
        }
        return buf.toString();
    }

    /**
     * This will return the relative path from the output directory for
     * "toPkg" to the output directory for "fromPkg".
     */
    public String getPackageRelPath(String fromPkg, String toPkg) {
        if (fromPkg==null || fromPkg.compareTo("")==0) {
            return getRootRelPath(toPkg);
        }
        if (toPkg==null || toPkg.compareTo("")==0) {
            return getPkgURLPath(fromPkg);
        }
        // Walks both names in step until the first differing segment. For from "a.b.c" and to
        // "a.d", it stops at "b" versus "d", giving "../" then "b/c/", so "../b/c/".
        StringTokenizer fromToks = new StringTokenizer(fromPkg, ".");
        StringTokenizer toToks = new StringTokenizer(toPkg, ".");
        String fromPathOffset = null;
        String toPathOffset = null;
        StringBuffer relPath = new StringBuffer();
        while (fromToks.hasMoreTokens() && toToks.hasMoreTokens()) {
            fromPathOffset = fromToks.nextToken();
            toPathOffset = toToks.nextToken();
            if (fromPathOffset.compareTo(toPathOffset)!=0) break;
        }
        if (toPathOffset!=null) {
            relPath.append("../");
        }
        while (toToks.hasMoreTokens()) {
            toToks.nextToken();
            relPath.append("../");
        }
        // The last segment read from fromPkg is either the first one that differs or its final
        // shared one, so it must be re-added before the remaining segments.
        if (fromPathOffset!=null) {
            relPath.append(fromPathOffset + "/");
        }
        while (fromToks.hasMoreTokens()) {
            relPath.append(fromToks.nextToken() + "/");
        }
        return relPath.toString();
    }



    public String getWrappablePath(String path) {

        int len = path.length();
        StringBuffer res = new StringBuffer(len);
        for (int i=0; i<len; i++) {
            // A space follows each separator so the browser has a point where it can break a long
            // path.
            if (path.charAt(i)== File.separatorChar) {
                res.append("" + File.separatorChar + " ");
            } else {
                res.append(path.charAt(i));
            }
        }
        return res.toString();
    }

    public String getSrcFileLink(boolean couldBeLocal, CoverageSummary cr) {
		String pkg = "";
		String anchor = cr.getName();
		if (couldBeLocal) {
			pkg = getPkgURLPath(cr.getPackage());
		}
		String filename = cr.getContainingFilename();
		// For "src/com/x/Foo.java" this keeps "Foo". With no separator the start is 0, while the
		// name must contain a '.' for the end index to be valid.
		int fileNameStartIdx = filename.lastIndexOf(File.separator) + 1;
		int fileNameEndIdx = filename.lastIndexOf(".");
		String fileNameNoExtension = filename.substring(fileNameStartIdx, fileNameEndIdx);
		String href = pkg + fileNameNoExtension + ".html";
		// An entry named "Foo.bar" in Foo.java links to "Foo.html#bar"; the file's own entry gets
		// no anchor.
		if (!fileNameNoExtension.equals(anchor)) {
			int methodIndex = anchor.indexOf(".");
			href += "#" + anchor.substring(methodIndex + 1);
		}
		return href;
    }

    public int getWidth(int width, float percent) {
        // Truncates toward zero, so width 200 at 0.456 gives 91 and the remainder is 109.
        return ((int)((float)width * Math.abs(percent)));
    }

    public int getRemainder(int width, float percent) {
        return width - getWidth(width, percent);
    }

    public String format1d(float val) {
        // Takes a fraction, so 0.25 is formatted as 25.
        return PercentFormatter.formatDecimal(val * 100f);
    }

    public String formatInt(int val) {
        return PercentFormatter.formatInteger(val);
    }
}
