/*
 * Forwards Ant log messages to one BuildListener as BuildMessageEvents, using the build object
 * given at construction as their source. All other Ant lifecycle callbacks are empty.
 * CoverageBuild.addListener registers one adapter for each listener it adds.
 */
package com.evbevex.clover.builder;

import com.evbevex.clover.ant.AntBuildEvent;
import com.evbevex.clover.ant.AntBuildListener;

public class AntEventAdapter implements AntBuildListener {

    private final Object build;
    private final BuildListener listener;

    /**
     * @param build the CoverageBuild or CoverageBuilder, given as the source of the events.
     */
    public AntEventAdapter(Object build, BuildListener listener) {
        this.build = build;
        this.listener = listener;
    }

    /**
     * Copies the message, exception and priority across unchanged, so the Ant priority number
     * becomes the event level as it stands.
     */
    private BuildMessageEvent toBuildEvent(AntBuildEvent ace) {
        BuildMessageEvent bme = new BuildMessageEvent(build);
        bme.setMessage(ace.getMessage());
        bme.setCause(ace.getException());
        bme.setLevel(ace.getPriority());
        return bme;
    }

    public void taskStarted(AntBuildEvent ace) {
    }

    public void targetStarted(AntBuildEvent ace) {
    }

    public void messageLogged(AntBuildEvent ace) {
        // With a null listener, each logged message is dropped instead of raising an error.
        if (listener != null) {
            listener.messageReceived(toBuildEvent(ace));
        }
    }

    public void buildStarted(AntBuildEvent ace) {
    }

    public void targetFinished(AntBuildEvent ace) {
    }

    public void buildFinished(AntBuildEvent ace) {
    }

    public void taskFinished(AntBuildEvent ace) {
    }
}
