/*
 * Holds the version, build date and build number as public string constants.
 */
package com.evbevex.clover.eclipse;

public class VersionInfo {

    public static final String VERSION = "1.2.12";
    public static final String BUILD_DATE = "August 01 2007";
    public static final String BUILD_NUMBER = "build-667";

}
