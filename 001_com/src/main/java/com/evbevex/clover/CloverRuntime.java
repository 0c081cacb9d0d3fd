package com.evbevex.clover;

import com.evbevex.clover.util.format.RawTextExtractor;

import com.evbevex.license.LicenseReader;

import dalmetra.CloverVersionInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the Clover license and applies its settings.
 */
public class CloverRuntime {
    /**
     * Shared by all callers. It is replaced through setLicenseLoader and consulted only when the
     * clover.license.cert property is absent.
     */
    private static LicenseLoader licenseLoader = new LicenseFileLoader();
    private static final String licenseCertProperty = "clover.license.cert";
    private static final String licensePathProperty = "clover.license.path";

    /**
     Load in the license.
     Override licenseLoader (by using {@link #setLicenseLoader(LicenseLoader)} ) if you want to change the way the
     license is obtained.
     @param outLog
     @throws RuntimeException if no valid or compatible license can be found.
     */
    public static final void applyLicense(Logger outLog) {
        applyLicense(outLog, true);
    }

    /**
     Load in the license.
     Override licenseLoader (by using {@link #setLicenseLoader(LicenseLoader)} ) if you want to change the way the
     license is obtained.
     @param outLog
     @param failOnFailure throw exception on failure if <b>true</b>, or return without one if <b>false</b>.
     @throws RuntimeException if no valid or compatible license can be found.
     */
    public static final void applyLicense(Logger outLog, boolean failOnFailure) {
        // Version details are logged first, so they appear even when no license can be applied.
        writeVersionInfo(outLog);
        License l = null;
        final String licenseText = System.getProperty(licenseCertProperty);
        // License text from the system property takes precedence over the loader. If that text
        // cannot be parsed, the error is logged and l stays null; the loader is not tried.
        if (licenseText != null) {
            try {
                l = new License(LicenseReader.fromString(licenseText));
            }
            catch (IOException e) {
                outLog.error("Invalid license: " + e.getMessage());
            }
        }
        else {
            l = licenseLoader.loadLicense(outLog);
        }

        // Without a license the fallback values are stored before throwing or returning, so
        // CoverageOptions is set on both paths.
        if (l == null) {
            CoverageOptions.initialized = true;
            CoverageOptions.debugEnabled = true;
            CoverageOptions.enabled = true;
            CoverageOptions.timeout = 0;
            CoverageOptions.filter = "Invalid or missing License.";
            CoverageOptions.key = " Please visit http://www.vendor.example/ to obtain a valid license.";
            if (failOnFailure) {
                throw new RuntimeException("Invalid or missing License");
            }
            else {
                return;
            }
        }

        // An expired license throws only when failOnFailure is true. Otherwise initialized is set,
        // and the license values below are still applied.
        if (l.isInvalid()) {
            if (failOnFailure) {
                throw new RuntimeException(l.getErrorMessage());
            }
            CoverageOptions.initialized = true;
        }
        //Set values from license (success!)
        CoverageOptions.mode = l.getEdition();
        CoverageOptions.homeDir = l.getOwner();
        CoverageOptions.quiet = l.isLimited();
        CoverageOptions.key = l.getFooter();
        CoverageOptions.label = l.getExpiryNotice();
        CoverageOptions.name = l.getContact();
        CoverageOptions.debugEnabled = l.isCommercial();
        CoverageOptions.enabled = l.isUnlimited();
        CoverageOptions.includePrefixes = l.getIncludePrefixes();
        CoverageOptions.limit = l.getDaysLeft();
        // Must run after label is assigned, since it rewrites label.
        replaceDaysLeft(CoverageOptions.limit);

        // Once initialized is true, timeout becomes 0 and isFeatureLicensed returns false for
        // every flag. Nothing in this class sets initialized back to false.
        CoverageOptions.timeout = CoverageOptions.initialized ? 0 : l.getFeatures();

        if (!CoverageOptions.debugEnabled) {
            outLog.info(RawTextExtractor.extractText(CoverageOptions.homeDir));
            if (CoverageOptions.quiet) {
                outLog.info(RawTextExtractor.extractText(CoverageOptions.label));
            }
        }
        else {
            outLog.info(RawTextExtractor.extractText(CoverageOptions.homeDir));
            outLog.info(RawTextExtractor.extractText(CoverageOptions.name));
            outLog.info(RawTextExtractor.extractText(CoverageOptions.key));
        }
    }

    /**
     * Write version information.
     *
     * @param logger the logger to render the message to
     */
    public static void writeVersionInfo(Logger logger) {
        logger.info("Clover Version 1.3.4, built on January 14 2005");
        logger.info("loaded from: " + CloverVersionInfo.getCloverJarPath());
    }


    public static void requireFeature(long featureFlag) {
        if (!isFeatureLicensed(featureFlag)) {
            throw new RuntimeException("Sorry, you are not licensed to use the requested feature.");
        }
    }

    /**
     * This is a bitmask test. With timeout 6 (binary 110), flag 4 is licensed and flag 1 is not.
     */
    public static boolean isFeatureLicensed(long featureFlag) {
        return !CoverageOptions.initialized
                && (CoverageOptions.timeout & featureFlag) != 0;
    }

    public final static class LicenseFileLoader implements LicenseLoader {

        public License loadLicense(Logger logger) {
            File licFile = null;

            // Lookup order is the clover.license.path property, then clover.license beside the
            // jar, then the classpath resource /clover.license. A path that does not exist still
            // falls through to the resource.
            final String licensePath = System.getProperty(licensePathProperty);

            if (licensePath != null) {
                licFile = new File(licensePath);
            } else { // look in jar's parent dir.
                String jarPath = CloverVersionInfo.getCloverJarPath();
                if (jarPath != null) {
                    // try to grab a license file that's next to the clover jar
                    File jarLocation = new File(jarPath).getParentFile();
                    licFile = new File(jarLocation, DEFAULT_LICENSE_NAME);
                } else {
                    logger.debug("Couldn't determine Clover's jar path.");
                }
            }

            InputStream licenseSource = null;
            if (licFile != null && licFile.exists() && licFile.isFile()) {
                try {
                    licenseSource = new BufferedInputStream(new FileInputStream(licFile));
                } catch (IOException e) {
                    logger.debug("License at '" + licFile +
                            "' could not be opened for reading.");
                }
            }
            else {
                logger.debug("License not found at '" + licFile + "'");
            }

            // if for some reason the explicitly specified license path did not work out
            // let's look whether we have bundled a license
            if ( licenseSource == null ) {
                licenseSource = CloverRuntime.class.getResourceAsStream("/" + DEFAULT_LICENSE_NAME);
            }

            if (licenseSource != null) {
                // The stream is closed whether or not parsing succeeds. An IOException from either
                // reading or closing is logged, and null is returned.
                try {
                    try {
                        return new License(LicenseReader.read(licenseSource));
                    }
                    finally {
                        if (licenseSource != null) {
                            licenseSource.close();
                        }
                    }
                }
                catch (IOException e) {
                    logger.error("Invalid license: " + e.getMessage());
                }
            } else {
                logger.error("No license file found.");
            }
            return null;
        }

    }

    /**
     * Interface that defines license loading behaviour.
     * Implement this to override the default license loading behaviour.
     */
    public interface LicenseLoader {
        String DEFAULT_LICENSE_NAME = "clover.license";

        /**
         * Load the license.
         *
         * @param outLog logger to output information to.
         * @return the license, or null if it cannot be loaded.
         */
        License loadLicense(Logger outLog);
    }

    public static void setLicenseLoader(LicenseLoader giveMeALicenseNow) {
        // Rejected here so applyLicense never calls through a null loader.
        if (giveMeALicenseNow == null) {
            throw new IllegalArgumentException("CloverStartup does not support a 'null' LicenseLoader.");
        }
        licenseLoader = giveMeALicenseNow;
    }

    private static void replaceDaysLeft(long daysLeft) {
        // A negative limit is shown as 0.
        if (daysLeft < 0) {
            daysLeft = 0;
        }

        String searchStr = "$daysleft";
        StringBuffer targetBuf = new StringBuffer();
        int i = 0;
        int max = CoverageOptions.label.length();
        while (i < max) {
            char c = CoverageOptions.label.charAt(i);
            // Matching ignores case, so "$DaysLeft" is replaced too. For example, "Expires in
            // $daysleft days" with a limit of 12 becomes "Expires in 12 days".
            if (c == '$'
                    && CoverageOptions.label.substring(i).toLowerCase().startsWith(searchStr)) {
                targetBuf.append("" + daysLeft);
                // advance our index past the string we've replaced
                i += searchStr.length();
            }
            else {
                targetBuf.append(c);
                i++;
            }
        }
        CoverageOptions.label = targetBuf.toString();
    }

}
