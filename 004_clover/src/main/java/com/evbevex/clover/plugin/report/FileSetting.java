/*
 * A report option carrying a single File, which is null until setFile is called.
 */
package com.evbevex.clover.plugin.report;

import java.io.File;

class FileSetting extends ReportOptions {
    private File file = null;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
