package com.evbevex.clover;

import com.evbevex.license.LicenseReader;

import java.util.HashSet;

/**
 * A licence as the start-up reads it. No licence can be verified (see {@link LicenseReader}), so
 * every instance is invalid and grants no feature. The texts are empty, never null, because the
 * start-up expands the day count in them on its no-fail path.
 */
public class License {

    public License(LicenseReader record) {
    }

    public boolean isInvalid() {
        return true;
    }

    public String getErrorMessage() {
        return "Invalid or missing License.";
    }

    public String getEdition() {
        return "";
    }

    public String getOwner() {
        return "";
    }

    public String getOrganization() {
        return "";
    }

    public String getFooter() {
        return "";
    }

    public String getExpiryNotice() {
        return "";
    }

    public String getContact() {
        return "";
    }

    public boolean isLimited() {
        return false;
    }

    public boolean isCommercial() {
        return false;
    }

    public boolean isUnlimited() {
        return false;
    }

    public int getSeats() {
        return 0;
    }

    public long getDaysLeft() {
        return 0;
    }

    public long getFeatures() {
        return 0;
    }

    public HashSet getIncludePrefixes() {
        return new HashSet();
    }
}
