package com.evbevex.clover.plugin.feature;

/**
 * Whether a feature of the plug-in is switched on.
 */
public class FeatureState {
    private final boolean enabled;

    public FeatureState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
