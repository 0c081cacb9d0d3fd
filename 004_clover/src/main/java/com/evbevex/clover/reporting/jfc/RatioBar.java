package com.evbevex.clover.reporting.jfc;

/**
 * A coverage bar as a component: the ratio is a fraction from 0 to 1, and a negative ratio draws
 * the empty grey bar.
 */
public class RatioBar extends CoverageBarCellRenderer {
    public void setRatio(float ratio) {
        setValue(ratio);
    }
}
