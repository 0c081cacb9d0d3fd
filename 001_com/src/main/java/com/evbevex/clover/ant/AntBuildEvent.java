package com.evbevex.clover.ant;

import org.apache.tools.ant.BuildEvent;

/**
 * An Ant build event as seen by an AntBuildListener. The priority is Ant's MSG_* level, which has
 * the same numbers as the Logger and BuildMessageEvent levels.
 */
public class AntBuildEvent {

    private final BuildEvent event;

    public AntBuildEvent(BuildEvent event) {
        this.event = event;
    }

    public String getMessage() {
        return event.getMessage();
    }

    public Throwable getException() {
        return event.getException();
    }

    public int getPriority() {
        return event.getPriority();
    }
}
