/*
 * Adapts the Clover Logger to an Eclipse ILog, turning each message and throwable into a Status
 * tagged with the plugin id com.evbevex.clover.eclipse.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.Logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EclipseLogger extends Logger {
    private final ILog log;

    public EclipseLogger(ILog log) {
        this.log = log;
    }

    public void log(int level, String message, Throwable throwable) {
        if (isSuppressed(level)) return;

        int severity;
        // Level 0 becomes ERROR, 2 becomes INFO, 3 and 4 become OK, and every other level, 1
        // included, becomes WARNING.
        switch (level) {
            case 0:
                severity = IStatus.ERROR;
                break;
            case 2:
                severity = IStatus.INFO;
                break;
            case 3:
            case 4:
                severity = IStatus.OK;
                break;
            default:
                severity = IStatus.WARNING;
                break;
        }

        log.log(new Status(severity, "com.evbevex.clover.eclipse", 0, message, throwable));
    }
}
