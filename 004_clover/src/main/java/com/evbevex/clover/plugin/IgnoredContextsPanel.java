/*
 * A ContextSelectionPanel over the given toggleable contexts whose only change is its title, which
 * asks the user to choose the regexp contexts left out of coverage calculations.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.reporting.jfc.ContextSelectionPanel;

/**
 * Convenience class to supply the title text for selecting ignored contexts
 */
public class IgnoredContextsPanel extends ContextSelectionPanel {
    public IgnoredContextsPanel(ToggleableContextSet contexts) {
        super(contexts);
    }

    public String getTitle() {
        return "Select the regexp contexts to ignore in coverage calculations";
    }
}
