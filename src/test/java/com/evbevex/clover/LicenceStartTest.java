/*
 * Checks the start-up licence gate when no usable licence exists. Each start path is tried and
 * must throw, and afterwards every feature bit from 1 to 32 and isLicensed must answer no. The
 * tests share static state: fields in CoverageOptions and LicenseState, a system property and the
 * licence loader. resetState restores all of these after each test, so one test's start cannot
 * leak into the next.
 */
package com.evbevex.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * No licence can be verified, so every start takes its invalid-licence path and every feature
 * check answers no. The last test sets the state in test code only, to check the gate itself.
 */
public class LicenceStartTest {

    /** Swallows the start-up messages. */
    private final Logger log = new Logger() {
        // Drops every message, so the start paths print nothing during the tests.
        public void log(int level, String message, Throwable t) {
        }
    };

    @After
    public void resetState() {
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = 0;
        LicenseState.licenseInvalid = false;
        System.getProperties().remove("clover.license.cert");
        CloverStartup.setLicenseLoader(new CloverStartup.LicenseFileLoader());
    }

    private static void assertEveryFeatureRefused() {
        // bit doubles from 1, so the loop covers 1, 2, 4, 8, 16 and 32: six single feature bits.
        for (long bit = 1; bit <= 32; bit <<= 1) {
            assertFalse("feature " + bit, CloverStartup.isFeatureLicensed(bit));
            try {
                CloverStartup.checkFeature(bit);
                fail("checkFeature(" + bit + ") passed");
            } catch (RuntimeException e) {
                // A refusal must come as a RuntimeException with exactly this text; any other
                // message fails the test.
                assertEquals("Sorry, you are not licensed to use the requested feature.", e.getMessage());
            }
        }
        assertFalse(CoverageOptions.isLicensed("com.acme"));
    }

    @Test
    public void everyFeatureIsRefusedBeforeAnyStart() {
        assertEveryFeatureRefused();
    }

    @Test
    public void startWithoutLicenceThrowsAndLeavesStateInvalid() {
        try {
            // The strict start must throw without a licence, yet it still marks the options as
            // initialized.
            CloverStartup.initialize(log);
            fail("the licence start passed");
        } catch (RuntimeException e) {
            assertEquals("Invalid or missing License", e.getMessage());
        }
        assertTrue(CoverageOptions.initialized);
        assertEveryFeatureRefused();
    }

    @Test
    public void lenientStartLeavesStateInvalid() {
        // With false, this start returns without throwing, and the timeout stays 0.
        CloverStartup.initializeOrFail(log, false);
        assertTrue(CoverageOptions.initialized);
        assertEquals(0, CoverageOptions.timeout);
        assertEveryFeatureRefused();
    }

    @Test
    public void noPropertyOrLoaderLetsALicencePass() throws IOException {
        // A readable file named by the property still fails the start, because its text is not a
        // valid licence.
        File cert = File.createTempFile("clover", ".license");
        cert.deleteOnExit();
        FileWriter w = new FileWriter(cert);
        w.write("any licence text\n");
        w.close();
        System.setProperty("clover.license.cert", cert.getPath());
        try {
            CloverStartup.initialize(log);
            fail("a licence path passed");
        } catch (RuntimeException expected) {
        }
        // Removed before the next step, so only the replacement loader is in play.
        System.getProperties().remove("clover.license.cert");

        // a stand-in loader still hands over a licence that is invalid
        CloverStartup.setLicenseLoader(new CloverStartup.LicenseLoader() {
            public License loadLicense(Logger l) {
                // A License built from null is handed over. The start must still reject it, and
                // its message ends in a full stop, unlike the file case.
                return new License(null);
            }
        });
        try {
            CloverStartup.initialize(log);
            fail("a stand-in licence passed");
        } catch (RuntimeException e) {
            assertEquals("Invalid or missing License.", e.getMessage());
        }
        CloverStartup.initializeOrFail(log, false);
        assertEveryFeatureRefused();
    }

    @Test
    public void olderStartsRefuseToo() {
        try {
            CloverRuntime.applyLicense(log);
            fail("CloverRuntime passed");
        } catch (RuntimeException expected) {
        }
        try {
            i.startup(log);
            fail("i passed");
        } catch (RuntimeException expected) {
        }
        // After the older start paths fail, the shared invalid flag is set.
        assertTrue(LicenseState.licenseInvalid);
        assertFalse(i.isFeatureLicensed(1L));
    }

    @Test
    public void stateSetInTestCodeOpensOnlyItsBits() {
        // With initialized false and timeout 4, bit 4 reports licensed, but bit 8 does not.
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = 4;
        assertTrue(CloverStartup.isFeatureLicensed(4L));
        assertFalse(CloverStartup.isFeatureLicensed(8L));
        assertTrue(CoverageOptions.isLicensed("com.acme"));

        // Once initialized is true, the same timeout no longer opens bit 4.
        CoverageOptions.initialized = true;
        assertFalse(CloverStartup.isFeatureLicensed(4L));
        assertFalse(CoverageOptions.isLicensed("com.acme"));
    }
}
