/*
 * A report option holding a File and an enabled flag; the flag begins false and the file stays
 * null until setFile supplies one.
 */
package com.evbevex.clover.plugin.report;

import java.io.File;

class FileToggleSetting extends ReportOptions {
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
