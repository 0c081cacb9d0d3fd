/*
 * Holds fixed version, release date and build identifier strings for the plugin.
 */
package com.evbevex.clover.eclipse;

/** Version info */
public class Version
{
    public static final String version     = "1.2.1";
    public static final String releaseDate = "January 14 2005";
    public static final String buildId     = "build-593";
}
