package com.evbevex.clover.plugin.config;

import com.evbevex.clover.context.RegexpContext;

/**
 * Adds nothing to RegexpContext; it only gives the type a name in this package.
 */
public class RegexpBlockContext extends RegexpContext {
}
