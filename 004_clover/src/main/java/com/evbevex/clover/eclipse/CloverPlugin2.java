/*
 * Plugin class that constructs CloverPlugin with the Eclipse 2.1.x flag set to true.
 */
package com.evbevex.clover.eclipse;

import org.eclipse.core.runtime.IPluginDescriptor;

public class CloverPlugin2 extends CloverPlugin {
    public CloverPlugin2(IPluginDescriptor oDescriptor) {
        super(oDescriptor, true);
    }
}
