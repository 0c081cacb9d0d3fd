/*
 * Keeps the license outcome in process-wide mutable statics that i.applyLicense writes and
 * i.isFeatureLicensed reads. A featureMask of 0 licenses no feature.
 */
package com.evbevex.clover;

/**
 * Global license state.
 */

public class LicenseState {
    public static boolean licenseExpired = false;
    public static boolean showLicenseInfo = false;
    public static boolean licenseInvalid = false;
    public static long featureMask = 0L;
    public static String licenseeName;
    public static String licenseMessage;
    public static String expiryMessage; // can contain $daysleft wildcard
    public static String trialMessage;
    public static String contactMessage;
    public static String invalidLicenseMessage;
    /**
     * May be negative; only the copy written into expiryMessage is clamped to 0.
     */
    public static long daysLeft;
}
