/*
 * Forwards Clover log messages to an Eclipse ILog. It drops any level that CloverLogger ignores
 * and wraps each remaining message as a Status whose severity comes from the numeric level.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.CloverLogger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EclipseLogger extends CloverLogger {
    private final ILog logger;

    public EclipseLogger(ILog logger) {
        this.logger = logger;
    }

    public void logMessage(int level, String text, Throwable t) {
        if (CloverLogger.isIgnored(level)) {
            return;
        }
        int severity;
        // Level 0 becomes ERROR, 2 becomes INFO, and 3 and 4 become OK. Every other level,
        // including 1, becomes WARNING.
        switch (level) {
            case 0: severity = IStatus.ERROR; break;
            case 2: severity = IStatus.INFO; break;
            case 3:
            case 4: severity = IStatus.OK; break;
            default:
                severity = IStatus.WARNING; break;
        }
        // Every status carries this plug-in id and code 0.
        logger.log(new Status(severity, "com.evbevex.clover.eclipse", 0, text, t));
    }
}
