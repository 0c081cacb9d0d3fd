package com.evbevex.clover.reporting.util;

/**
 * The name some callers use for {@link CoverageFormat}; it adds nothing.
 */
public class PercentFormatter extends CoverageFormat {
    private PercentFormatter() {
    }
}
