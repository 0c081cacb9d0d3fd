package com.evbevex.clover.model;

import com.evbevex.clover.CoverageSummary;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Filters and orderings for report-model lists. They take {@link CoverageElement}s or
 * {@link CoverageSummary}s.
 */
public class ModelFilters {

    /** Decides whether an element stays in a list. */
    public interface ElementFilter {
        boolean accept(CoverageElement element);
    }

    /** Keeps elements that have methods, statements or conditionals. */
    public static final ElementFilter NON_EMPTY_FILTER = new ElementFilter() {
        public boolean accept(CoverageElement element) {
            return element.getMetrics() != null && element.getMetrics().getNumElements() > 0;
        }
    };

    private ModelFilters() {
    }

    /** A new list of the elements the filter accepts, in their order. */
    public static List filterHasMetricsList(List elements, ElementFilter filter) {
        List result = new LinkedList();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            CoverageElement e = (CoverageElement) it.next();
            if (filter.accept(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * "alpha": by name; "desc": total coverage descending; "asc" (also any other name): total
     * coverage ascending. Ties and elements with nothing to cover (-1) fall back to the name.
     */
    public static Comparator getHasMetricsComparator(String orderby) {
        if ("alpha".equals(orderby)) {
            return new MetricsComparator(0);
        }
        if ("desc".equals(orderby)) {
            return new MetricsComparator(-1);
        }
        return new MetricsComparator(1);
    }

    private static class MetricsComparator implements Comparator {
        private final int sign;

        MetricsComparator(int sign) {
            this.sign = sign;
        }

        public int compare(Object a, Object b) {
            if (sign != 0) {
                float pa = coverage(a);
                float pb = coverage(b);
                if (pa != pb) {
                    return pa < pb ? -sign : sign;
                }
            }
            return String.valueOf(name(a)).compareTo(String.valueOf(name(b)));
        }

        private static float coverage(Object o) {
            if (o instanceof CoverageSummary) {
                return ((CoverageSummary) o).getPcElementsCovered();
            }
            return CoverageCalculator.getInstance().getPcTotalCoverage(((CoverageElement) o).getMetrics());
        }

        private static String name(Object o) {
            if (o instanceof CoverageSummary) {
                CoverageSummary s = (CoverageSummary) o;
                return s.isClass() ? s.getName() : s.getPackage();
            }
            return ((CoverageElement) o).getName();
        }
    }
}
