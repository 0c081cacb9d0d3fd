/*
 * Callback that receives a single summary of the changed properties, grouped by name.
 */
package com.evbevex.clover.plugin.config;

/**
 * Classes implementing the interface wish to be notified of configuration changes.
 *
 */
public interface ConfigChangeListener {
    void propertyChanged(PropertyChangeSummary s);
}
