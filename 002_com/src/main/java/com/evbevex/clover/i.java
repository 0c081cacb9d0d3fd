/*
 * Loads a license through a replaceable loader and copies its results into LicenseState. It logs
 * the license messages and then answers feature checks against the stored feature bit mask.
 * applyLicense must run before isFeatureLicensed or requireFeature, or the mask stays 0 and every
 * feature check fails. The default loader tries a system-property path, then a file beside the
 * jar, then a classpath resource.
 */
package com.evbevex.clover;

import com.evbevex.clover.util.format.TextFormat;

import com.evbevex.license.LicenseReader;

import dalmetra.CloverVersionInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class i {
    /**
     * Shared by all callers; setLicenseLoader replaces it for every later applyLicense call.
     */
    private static LicenseLoader licenseLoader    = new LicenseFileLoader();

    /**
     * Same as applyLicense, but a missing or invalid license throws.
     */
    public static final void startup(Logger log) {
        applyLicense(log, true);
    }

    public static final void applyLicense(Logger log, boolean throwOnExpiry) {
        log.info("Clover Version 1.3_01, built on July 09 2004");
        License license  = licenseLoader.loadLicense(log);
        // With no license, the state is marked invalid and expired, the mask is set to 0 and the
        // messages are filled in. The other LicenseState fields keep their previous values.
        if (license == null) {
            LicenseState.licenseInvalid = true;
            LicenseState.licenseExpired = true;
            LicenseState.featureMask  = 0l;
            LicenseState.invalidLicenseMessage = "Invalid or missing License.";
            LicenseState.contactMessage = " Please visit http://www.vendor.example/clover to obtain a valid license." ;
            if (throwOnExpiry) {
                throw new RuntimeException("Invalid or missing License");                
            } else {
                return; //leave caller to handle if this happens
            }
        }

        // An invalid license throws, or is marked invalid, which zeroes the feature mask below.
        if (license.isInvalid()) {
            if (throwOnExpiry) {
                throw new RuntimeException(license.getErrorMessage());
            } else {
                LicenseState.licenseInvalid = true;
            }
        }

        // Each LicenseState field takes the getter on its own line; for example, licenseExpired
        // comes from isCommercial.
        LicenseState.licenseeName     = license.getEdition();
        LicenseState.licenseMessage   = license.getOwner();
        LicenseState.showLicenseInfo  = license.isLimited();
        LicenseState.contactMessage   = license.getFooter();
        LicenseState.expiryMessage    = license.getExpiryNotice();
        LicenseState.trialMessage     = license.getContact();
        LicenseState.licenseExpired   = license.isCommercial();
        LicenseState.daysLeft         = license.getDaysLeft();
        // Must follow the expiryMessage assignment because it reads and rewrites that field. A
        // null expiry notice makes it throw NullPointerException.
        substituteDaysLeft(LicenseState.daysLeft);
        // An invalid license forces the mask to 0 even when getFeatures returns bits.
        LicenseState.featureMask      = LicenseState.licenseInvalid ? 0L : license.getFeatures();
        if (!LicenseState.licenseExpired) {
            log.info(TextFormat.format(LicenseState.licenseMessage));
            if (LicenseState.showLicenseInfo) {
                log.info(TextFormat.format(LicenseState.expiryMessage));
            }
        } else {
            log.info(TextFormat.format(LicenseState.licenseMessage));
            log.info(TextFormat.format(LicenseState.trialMessage));
            log.info(TextFormat.format(LicenseState.contactMessage));
        }
    }

    public static void requireFeature(long feature) {
        if (!isFeatureLicensed(feature)) {
            throw new RuntimeException("Sorry, you are not licensed to use the requested feature.");
        }
    }

    /**
     * Passes if any bit of feature is in the mask. For example, with mask 6 (binary 110), feature
     * 2 passes, feature 8 fails, and feature 10 passes through bit 2.
     */
    public static boolean isFeatureLicensed(long feature) {
        return !LicenseState.licenseInvalid && (LicenseState.featureMask & feature) != 0L;
    }

    public interface LicenseLoader {
        static final String LICENSE_PROPERTY ="clover.license";
        License loadLicense(Logger log);
    }

    /**
     * Rejects null so that applyLicense never calls through a null loader.
     */
    public static void setLicenseLoader(LicenseLoader loader) {
        if (loader == null) {
            throw new IllegalArgumentException("CloverStartup does not support a 'null' LicenseLoader.");
        }
        licenseLoader = loader;
    }

    /**
     * Replaces each "$daysleft", in any letter case, with the day count, clamped to 0. For
     * example, "$DaysLeft days" with 5 becomes "5 days", and with -2 becomes "0 days".
     */
    private static void substituteDaysLeft(long daysLeft) {
        if (daysLeft < 0) {
            daysLeft = 0;
        }
        String pattern = "$daysleft";
        StringBuffer sb = new StringBuffer();
        int len = LicenseState.expiryMessage.length();
        for (int p = 0; p < len;) {
            char c = LicenseState.expiryMessage.charAt(p);
            // Lowercases only the remaining text after a '$'; all other characters are copied
            // unchanged.
            if (c == '$' && LicenseState.expiryMessage.substring(p).toLowerCase().startsWith(pattern)) {
                sb.append(""+daysLeft);
                p+=pattern.length();
            } else {
                sb.append(c);
                p++;
            }
        }
        LicenseState.expiryMessage = sb.toString();
    }

    // cached class used to locate the bundled license resource
    static Class referenceClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ce) {
            throw new NoClassDefFoundError(ce.getMessage());
        }
    }

    /**
     * Will look for the license key in the following places:
     * <ul><li>the file named by the clover.license.path system property</li>
     * <li>a file "clover.license" next to Clover's jar</li>
     * <li>a resource "/clover.license" on the classpath</li></ul>
     *
     */
    public static final class LicenseFileLoader implements LicenseLoader {
        private static final String LICENSE_PATH_PROPERTY = "clover.license.path";

        /**
         * Returns a License built from the first stream that opens, or null. If the property names
         * a missing file, the search skips the file beside the jar and goes straight to the
         * classpath resource.
         */
        public License loadLicense(Logger log) {
            log.info("loaded from: "+CloverVersionInfo.getCloverJarPath());
            File licenseFile = null;
            String path = System.getProperty(LICENSE_PATH_PROPERTY);
            if (path != null) {
                licenseFile = new File(path);
            } else {
                String location = CloverVersionInfo.getCloverJarPath();
                if (location != null) {
                    // property is not set - look relative to Clover's jar path for a default license file.
                    File jar = new File(location);
                    File parent = jar.getParentFile();
                    licenseFile = new File(parent, "clover.license");
                } else {
                    log.debug("Couldn't determine Clover's jar path.");
                }
            }

            InputStream licenseStream = null;
            // A directory or a missing path counts as not found, leaving licenseStream null.
            if (licenseFile != null && licenseFile.exists() && licenseFile.isFile()) {
                try {
                    licenseStream = new BufferedInputStream(new FileInputStream(licenseFile));
                } catch (IOException e) {
                    log.debug("License at '" + licenseFile + "' could not be opened for reading.");
                }
            } else {
                log.debug("License not found at '" + licenseFile + "'");
            }


            if (licenseStream == null) {
                // Loaded once, then reused on later calls.
                if (referenceClass == null) {
                    referenceClass = i.loadClass("com.evbevex.clover.i");
                }
                // The leading slash looks the name up from the classpath root; a missing resource
                // gives null.
                licenseStream = referenceClass.getResourceAsStream("/clover.license");
            }


            if (licenseStream != null) {
                try {
                    try {
                        // The finally block closes the stream whether reading succeeds or throws.
                        // An IOException from either reading or closing is logged, and the method
                        // returns null.
                        return new License(LicenseReader.read(licenseStream));
                    } finally {
                        if (licenseStream != null) licenseStream.close();
                    }
                } catch (IOException ie) {
                    // will return null below
                    log.error("Invalid license: " + ie.getMessage());
                }
            } else {
                log.error("No license file found.");
            }
            return null;
        }

    }


}
