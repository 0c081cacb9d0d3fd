/*
 * Loads a license at startup and copies its fields into the static CoverageOptions settings that the
 * rest of the program reads. The license comes either from a certificate path system property or
 * from a pluggable LicenseLoader. checkFeature and isFeatureLicensed read only the flags set here,
 * so initializeOrFail must run before they give meaningful answers. The default LicenseFileLoader
 * looks at a path property first, then beside the jar, then on the classpath. Once the day count
 * is known, expandDaysLeft rewrites the expiry notice in place.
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

public class CloverStartup {


    /**
     * Shared by every call to initializeOrFail, so replacing it through setLicenseLoader affects
     * all later initializations. It is never null: it starts with a value and the setter rejects
     * null.
     */
    private static LicenseLoader licenseLoader = new LicenseFileLoader();

    public static final void initialize(Logger log) {
        initializeOrFail(log, true);
    }

    /**
     * With doFail true, a missing or invalid license ends in a RuntimeException. With doFail
     * false, the licence-invalid flag (CoverageOptions.initialized) is set instead and the method
     * returns, so callers can continue with every feature disabled.
     */
    public static final void initializeOrFail(Logger log, boolean doFail) {
        logVersion(log);

        License lic = null;

        // A certificate path given as a system property skips the loader entirely. A read failure
        // there is logged and leaves lic null; it never falls back to the loader.
        String certPath = System.getProperty("clover.license.cert");
        if (certPath != null) {
          try {
            lic = new License(LicenseReader.read(certPath));
          } catch (IOException e) {
            log.error("Invalid license: " + e.getMessage());
          }
        } else {
          lic = licenseLoader.loadLicense(log);
        }
        if(lic==null) {
          // With no license at all, the licence-invalid flag and a zero feature mask make every
          // isFeatureLicensed call fail, and the message fields explain why.
          CoverageOptions.initialized = true;

          // makes sure this default cfg has no licensed features
          CoverageOptions.debugEnabled = true;
          CoverageOptions.enabled = true;
          CoverageOptions.timeout = 0;

          CoverageOptions.filter = "Invalid or missing License.";
          CoverageOptions.key = " Please visit http://www.vendor.example/license to obtain a valid license.";
          if (doFail) {
              throw new RuntimeException("Invalid or missing License");
          } else {
              return;  // can't do much here ..
          }
        } else {

          // An invalid but readable license still has its owner, footer and other text copied
          // below so they can be shown. Only its feature mask is withheld.
          if (lic.isInvalid()) {
            if (doFail) {
              throw new RuntimeException(lic.getErrorMessage());
            }
            CoverageOptions.initialized = true;
          }

          CoverageOptions.mode = lic.getEdition();
          CoverageOptions.homeDir = lic.getOwner();
          CoverageOptions.organization = lic.getOrganization();
          CoverageOptions.quiet = lic.isLimited();
          CoverageOptions.key = lic.getFooter();
          CoverageOptions.label = lic.getExpiryNotice();
          CoverageOptions.name = lic.getContact();
          CoverageOptions.debugEnabled = lic.isCommercial();
          CoverageOptions.enabled = lic.isUnlimited();
          CoverageOptions.seats = lic.getSeats();
          CoverageOptions.limit = lic.getDaysLeft();
          // Must come after the expiry notice (label) is assigned, because it substitutes the day
          // count into that string.
          expandDaysLeft(CoverageOptions.limit);
          CoverageOptions.timeout = CoverageOptions.initialized ? 0 : lic.getFeatures();

          // Non-commercial licenses log the owner and, for limited ones, the expiry notice.
          // Commercial ones log owner, contact and footer.
          if (!CoverageOptions.debugEnabled) {
            log.info(TextFormat.format(CoverageOptions.homeDir));
            if (CoverageOptions.quiet) {
                log.info(TextFormat.format(CoverageOptions.label));
            }
          } else {
              log.info(TextFormat.format(CoverageOptions.homeDir));
              log.info(TextFormat.format(CoverageOptions.name));
              log.info(TextFormat.format(CoverageOptions.key));
          }
        }
    }

    public static void logVersion(Logger log) {
        log.info("Clover Version 1.3.14, built on August 01 2007");
        log.info("loaded from: " + CloverVersionInfo.getCloverJarPath());
    }

    public static void checkFeature(long feature) {
        if (!isFeatureLicensed(feature)) {
            throw new RuntimeException("Sorry, you are not licensed to use the requested feature.");
        }

    }

    /**
     * The feature mask (CoverageOptions.timeout) is a bit mask. With a mask of 0b0110, a request
     * for 0b0010 is granted and one for 0b1000 is refused. A request naming several bits succeeds
     * if any one of them is set. An invalid license always fails.
     */
    public static boolean isFeatureLicensed(long feature) {
        return !CoverageOptions.initialized && ((CoverageOptions.timeout & feature) != 0);
    }

    public static void setLicenseLoader(LicenseLoader licLoader) {
        if(licLoader == null) {
            throw new IllegalArgumentException("CloverStartup does not support a 'null' LicenseLoader.");
        }
        CloverStartup.licenseLoader = licLoader;
    }

    /**
     * Replaces every case-insensitive occurrence of the placeholder with the day count, clamping
     * negatives to 0. For example, "Expires in $DaysLeft days" with daysLeft -3 becomes "Expires
     * in 0 days".
     */
    private static void expandDaysLeft(long daysLeft) {
        if (daysLeft < 0) {
            daysLeft = 0;
        }
        String key = "$daysleft";
        StringBuffer res = new StringBuffer();
        int len = CoverageOptions.label.length();
        int idx = 0;
        while (idx < len) {
            char c = CoverageOptions.label.charAt(idx);
            // Checking for '$' first avoids building a lowercased substring at every position. A
            // '$' not followed by the key is copied like any other character.
            if (c == '$' && CoverageOptions.label.substring(idx).toLowerCase().startsWith(key)) {
                res.append(daysLeft + "");
                idx += key.length();
            } else {
                res.append(c);
                idx++;
            }
        }
        CoverageOptions.label = res.toString();
    }

    public static interface LicenseLoader {

        String LICENSE_FILE_NAME = "clover.license";

        License loadLicense(Logger log);
    }

    public static final class LicenseFileLoader implements LicenseLoader {

        /**
         * Returns null when no source can be opened or parsed. Failures are logged rather than
         * thrown.
         */
        public License loadLicense(Logger log) {
            // an explicit path property takes precedence over the jar's directory
            File fileLoc = null;
            String locationString = System.getProperty("clover.license.path");
            if (locationString != null) {
              fileLoc = new File(locationString);
            } else {
              locationString = CloverVersionInfo.getCloverJarPath();
              if (locationString != null) {
                  File jarLoc = new File(locationString);
                  File jarDir = jarLoc.getParentFile();
                  fileLoc = new File(jarDir, LicenseLoader.LICENSE_FILE_NAME);
              } else {
                log.verbose("Couldn't determine Clover's jar path.");
              }
            }

            InputStream in = null;
            // The existence and isFile checks mean a directory, or nothing at all, at the computed
            // location just falls through to the classpath lookup.
            if (fileLoc != null && fileLoc.exists() && fileLoc.isFile()) {
              try {
                in = new BufferedInputStream(new FileInputStream(fileLoc));
              } catch (IOException e) {
                log.verbose("License at '" + fileLoc + "' could not be opened for reading.");
              }
            } else {
              log.verbose("License not found at '" + fileLoc + "'");
            }


            if (in == null) {
              // fall back to a license on the classpath
              in = CloverStartup.class.getResourceAsStream("/" + LicenseLoader.LICENSE_FILE_NAME);
            }

            if (in != null) {
              // The inner finally closes the stream even when parsing fails. An IOException from
              // either reading or closing is logged and leads to a null result.
              try {
                try {
                  return new License(LicenseReader.read(in));
                } finally {
                  in.close();
                }
              } catch (IOException e) {
                  log.error("Invalid license: " + e.getMessage());
              }
            } else {
              log.error("No license file found.");
            }
            return null;
          }
    }
}
