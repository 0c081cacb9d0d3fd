/*
 * GridBagConstraints with setters that return this, so a whole set of constraints can be built in
 * the one expression passed to add. Fields with no setter keep their GridBagConstraints defaults.
 */
package com.evbevex.clover.plugin.config;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Class to assist with GridBagLayout. Use the methods as you would use the
 * individual variables.
 *
 */
public class LayoutConstraints extends GridBagConstraints {

    public LayoutConstraints(int x, int y) {
        gridx = x;
        gridy = y;
    }

    public LayoutConstraints setSpan(int w, int h) {
        gridwidth = w;
        gridheight = h;
        return this;
    }

    public LayoutConstraints setAnchor(int a) {
        anchor = a;
        return this;
    }

    public LayoutConstraints setFill(int f) {
        fill = f;
        return this;
    }

    public LayoutConstraints setWeight(double x, double y) {
        weightx = x;
        weighty = y;
        return this;
    }

    public LayoutConstraints setUniformInsets(int padding) {
        // A new Insets each call, so no two constraints share one mutable Insets object.
        insets = new Insets(padding, padding, padding, padding);
        return this;
    }
    public LayoutConstraints setInsets(int top, int left, int bottom, int right) {
        insets = new Insets(top, left, bottom, right);
        return this;
    }

    /**
     * Internal padding, added to the component's minimum size.
     */
    public LayoutConstraints setPadding(int x, int y) {
        ipadx = x;
        ipady = y;
        return this;
    }

}
