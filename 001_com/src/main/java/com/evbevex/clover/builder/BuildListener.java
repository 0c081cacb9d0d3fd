package com.evbevex.clover.builder;

/**
 * Receives the status, messages and output of a coverage build (CoverageBuild, CoverageBuilder).
 * Calls arrive on the building thread.
 */
public interface BuildListener {

    /**
     * Once, when a build starts.
     */
    void buildStarted(BuildMessageEvent event);

    /**
     * A message of the build, of Ant or of the compiler; its level says how severe it is.
     */
    void messageReceived(BuildMessageEvent event);

    /**
     * A plain progress line.
     */
    void outputReceived(String line);

    /**
     * Once per build, with a success or a failure message (LEVEL_ERROR).
     */
    void buildFinished(BuildMessageEvent event);
}
