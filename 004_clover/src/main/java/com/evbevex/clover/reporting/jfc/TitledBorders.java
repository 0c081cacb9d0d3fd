package com.evbevex.clover.reporting.jfc;

/**
 * The border and text-area helpers (createTitledBorder, createGrayTitledBorder, createTextArea)
 * under the name the configuration panels use; they are IconLoader's.
 */
public class TitledBorders extends IconLoader {
}
