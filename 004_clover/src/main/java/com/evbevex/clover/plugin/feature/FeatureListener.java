package com.evbevex.clover.plugin.feature;

/**
 * Told when the host switches a feature on or off.
 */
public interface FeatureListener {
    void featureChanged(FeatureState state);
}
