package com.evbevex.clover.model;

/**
 * The name some callers use for {@link CoverageCalculator}; it adds nothing.
 */
public class MetricsCalculator extends CoverageCalculator {
    private MetricsCalculator() {
    }
}
