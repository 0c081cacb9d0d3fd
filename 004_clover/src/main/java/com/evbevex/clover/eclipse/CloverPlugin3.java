/*
 * Plugin class that constructs CloverPlugin with the Eclipse 2.1.x flag set to false.
 */
package com.evbevex.clover.eclipse;

import org.eclipse.core.runtime.IPluginDescriptor;

public class CloverPlugin3 extends CloverPlugin {
    public CloverPlugin3(IPluginDescriptor oDescriptor) {
        super(oDescriptor, false);
    }
}
