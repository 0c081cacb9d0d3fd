/*
 * Loads license data at startup and copies it into the static fields of LicenseState, which the
 * feature checks then read. Both start and initLicense log the jar location and ask the current
 * LicenseLoader for data. When data comes back, LicenseState is filled from it; when none comes
 * back, LicenseState is marked as an expired evaluation. The loader is a replaceable static, so
 * setLicenseLoader must run before initLicense to take effect. The nested default loader parses an
 * embedded payload and returns null when reading or class loading fails.
 */
package com.evbevex.clover;

import com.evbevex.clover.util.format.TextFormatter;
import com.norralio.tools.clover.EncodedPayload;

import dalmetra.CloverVersionInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloverStartup {
    /**
     * Shared by every call, and replaced only through setLicenseLoader, which rejects null.
     */
    private static LicenseLoader loader = new DefaultLicenseLoader();

    /**
     * Performs any critical global state initialisation.
     *
     * @param log a logger implementation to send initialisation messages to.
     */
    public static final void start(Logger log) {
        initLicense(log, true);
    }

    /**
     * Loads the license and initialises the license state.
     *
     * @param throwIfInvalid determines whether we throw an exception or ignore license violation.
     */
    public static final void initLicense(Logger log, boolean throwIfInvalid) {
        log.info("Clover Version 1.3RC4, built on May 03 2004");
        log.info("loaded from: " + CloverVersionInfo.getCloverJarPath());

        LicenseData licenseData = loader.load(log);

        // A null result means no license could be read; the state is set to an expired evaluation
        // before the strict check, so even the non-strict return leaves isFeatureLicensed false
        // for every flag.
        if (licenseData == null) {
            LicenseState.evaluation = true;
            LicenseState.expired = true;
            LicenseState.expiryTime = 0;
            LicenseState.version = "Invalid License.";
            LicenseState.serverUrl = " Please visit http://licenses.example/clover to obtain a valid license.";

            if (throwIfInvalid) {
                throw new RuntimeException("Invalid License");
            } else { // no error - not strict
                return;
            }
        }


        // An expired evaluation license throws in strict mode; otherwise it only sets the
        // evaluation flag, which later forces expiryTime to 0.
        if (licenseData.isEvaluation()) {
            if (licenseData.isExpiredAt(System.currentTimeMillis())) {
                if (throwIfInvalid) {
                    throw new RuntimeException(licenseData.getExpiryMessage());
                } else { // no error - not strict
                    LicenseState.evaluation = true;
                }
            }
        }

        LicenseState.licenseeName = licenseData.getLicenseeName();
        LicenseState.licenseType = licenseData.getLicenseType();
        LicenseState.productKey = licenseData.getProductKey();
        LicenseState.licensed = licenseData.isLicensed();
        LicenseState.serverUrl = licenseData.getServerUrl();
        LicenseState.organization = licenseData.getOrganization();
        LicenseState.email = licenseData.getEmail();

        // Runs after organization is assigned, because expandDaysLeft rewrites that field using
        // the issued-time value computed here.
        LicenseState.expired = licenseData.isExpired(System.currentTimeMillis());
        LicenseState.issuedTime = licenseData.getIssuedTime(System.currentTimeMillis());
        expandDaysLeft(LicenseState.issuedTime);

        LicenseState.expiryTime = (LicenseState.evaluation ? 0 : licenseData.getExpiryTime());

        // Expired licenses log the product key, email and server URL; others log the product key
        // and the organization text with its days placeholder already expanded.
        if (LicenseState.expired) {
            log.info(TextFormatter.format(LicenseState.productKey));
            log.info(TextFormatter.format(LicenseState.email));
            log.info(TextFormatter.format(LicenseState.serverUrl));
        } else {
            log.info(TextFormatter.format(LicenseState.productKey));
            log.info(TextFormatter.format(LicenseState.organization));
        }
    }

    /**
     * Throws RuntimeException whenever isFeatureLicensed returns false for the flag.
     */
    public static void requireFeature(long requestedFeatureFlag) {
        if (!isFeatureLicensed(requestedFeatureFlag)) {
            throw new RuntimeException("Sorry, you are not licensed to use the requested feature.");
        }
    }

    public static boolean isFeatureLicensed(long requestedFeatureFlag) {
        return (!LicenseState.evaluation) && ((LicenseState.expiryTime & requestedFeatureFlag) != 0);
    }


    public static void setLicenseLoader(LicenseLoader loader) {
        if (loader == null) {
            throw new IllegalArgumentException("CloverStartup does not support a 'null' LicenseLoader.");
        }
        CloverStartup.loader = loader;
    }

    /// replace occurences of "$daysleft" (any case) in the organization text
    // with the given number
    private static void expandDaysLeft(long daysSinceIssue) {
        // Negative values are clamped to zero, so the text never shows a minus sign.
        if (daysSinceIssue < 0) {
            daysSinceIssue = 0L;
        }

        String daysLeftString = "$daysleft";
        StringBuffer rep = new StringBuffer();
        int max = LicenseState.organization.length();
        int i = 0;
        while (i < max) {
            char c = LicenseState.organization.charAt(i);


            // Each '$' is compared case-insensitively with "$daysleft"; for example, "Acme
            // ($DaysLeft left)" with 12 becomes "Acme (12 left)", while a lone "$5" is copied
            // unchanged.
            if (c == '$') {

                if (!LicenseState.organization.substring(i).toLowerCase().startsWith(daysLeftString)) {
                    rep.append(c);
                    i++;
                } else {
                    rep.append("" + daysSinceIssue);
                    i += daysLeftString.length();
                }

            } else {
                rep.append(c);
                i++;
            }

        }


        LicenseState.organization = rep.toString();

    }

    public static final class DefaultLicenseLoader implements LicenseLoader {
        public LicenseData load(Logger log) {
            LicenseData ourLicenseData = null;

            InputStream ins = null;
            try {
                try {
                    // The stream is closed in the inner finally, so a failing close also reaches
                    // the IOException handler.
                    ins = new ByteArrayInputStream(EncodedPayload.getData());
                    ourLicenseData = LicenseParser.parse(ins);
                } finally {
                    if (ins != null) ins.close();
                }
            } catch (java.io.IOException e) {
                log.error("Invalid license.", e);
            } catch (java.lang.NoClassDefFoundError e) {
                log.error("Invalid license.", e);
            }
            return ourLicenseData;
        }
    }

    /**
     * Implementations return null when no license can be loaded, and initLicense treats null as an
     * invalid license.
     */
    public interface LicenseLoader {
        public LicenseData load(Logger log);
    }
}
