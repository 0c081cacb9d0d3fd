package com.evbevex.clover.reporters.html;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

import com.evbevex.clover.Logger;

/**
 * Logs Velocity messages using our logging API.
 *
 */
public class VelocityLogger implements LogSystem {

    private Logger logger;
    // maps Velocity log levels (index) to our log levels
    static private int[] levelMap = new int[ 4 ];
    static {
        // Index is the Velocity level (0 to 3) and the value is the level passed to Log, e.g.
        // Velocity 0 becomes 4 and 3 becomes 0.
        levelMap[ 0 ] = 4;
        levelMap[ 3 ] = 0;
        levelMap[ 1 ] = 3;
        levelMap[ 2 ] = 1;
    }

    public VelocityLogger(Logger logger) {
        this.logger = logger;
    }

    public void init(RuntimeServices rsvc) {
        
    }

    public void logVelocityMessage(int level, String message) {
        // Velocity's TRACE (-1) is logged as debug; levels above 3 would still throw.
        logger.log(level < 0 ? Logger.LEVEL_DEBUG : levelMap[level],
                   "Velocity." + message, null);
    }
}
