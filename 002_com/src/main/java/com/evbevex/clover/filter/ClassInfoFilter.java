/*
 * Transforms a class entry; FilteredFileInfo runs it on each class lookup.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

public interface ClassInfoFilter {
    CoverageData.ClassInfo apply(CoverageData.ClassInfo info);
}
