package com.evbevex.clover.plugin.config;

import com.evbevex.clover.context.ContextRule;

/**
 * Adds nothing to ContextRule; it only gives the type a name in this package.
 */
public class RegexpBlockContext extends ContextRule {
}
