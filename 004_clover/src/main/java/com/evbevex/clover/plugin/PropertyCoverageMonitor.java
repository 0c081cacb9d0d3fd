/*
 * Keeps a CoverageManager in line with a CoverageConfig. While started, it listens to the
 * configuration, and when any coverage-related property changes it pushes the config's path,
 * contexts and interval into the manager and reloads. start2 registers the listener and stop2
 * removes it.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.Logger;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.context.ContextSetUpdate;
import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.plugin.config.ConfigChangeListener;
import com.evbevex.clover.plugin.config.CoverageConfig;
import com.evbevex.clover.plugin.config.PropertyChangeSummary;

import java.net.URL;

/**
 * Updates the coverage manager with new (or updated) properties in
 * the configuration.
 */
public class PropertyCoverageMonitor extends AbstractCoverageMonitor
                                     implements ConfigChangeListener {

    private final Logger log = Logger.getLogger("PropertyCoverageMonitor");
    private final CoverageConfig settings;

    public PropertyCoverageMonitor(CoverageConfig settings) {
        this.settings = settings;
    }

    public void start2() {
        settings.addChangeListener(this);
    }

    public void stop2() {
        settings.removeChangeListener(this);
    }

    public void propertyChanged(PropertyChangeSummary summary) {
        // Changes to other properties are ignored. The summary's source must be a CoverageConfig,
        // and the whole config is read, not just the changed values.
        if (summary.hasChange("span") ||
            summary.hasChange("context") ||
            summary.hasChange("regexpContexts") ||
            summary.hasChange("initString") ||
            summary.hasChange("manualInitString") ||
            summary.hasChange("automaticInitString")) {
            applySettings((CoverageConfig) summary.getSource());
        }
    }

    private void applySettings(CoverageConfig cfg) {
        try {
            ContextSetUpdate ctxSet = new ContextSetUpdate(cfg.getBlockContextSet()).withContextSet(ToggleableContextSet.fromRegistryContexts(cfg.getRegexpContexts()));
            String path = cfg.getCoveragePath();
            // Builds a file URL on localhost from the configured path; setUrl then keeps only its
            // file part.
            URL url = new URL("file", "localhost", path);
            manager.setUrl(url);
            manager.setContextSet(ctxSet);
            // Interval turns the configured interval into milliseconds before it becomes the
            // manager's timeout.
            manager.setTimeout((new Interval(cfg.getSpan())).getValueInMillis());
            manager.load();
		} catch (Exception e) {
			log.error(e);
		}
    }
}
