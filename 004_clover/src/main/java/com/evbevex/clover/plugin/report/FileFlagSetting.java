/*
 * A report option pairing a File with an on/off flag; both start unset, with the file null and the
 * flag false.
 */
package com.evbevex.clover.plugin.report;

import java.io.File;

class FileFlagSetting extends ReportOptions {
    private File file = null;
    private boolean enabled = false;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
