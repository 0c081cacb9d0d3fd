package com.evbevex.clover.ant;

/**
 * Receives the events of an AntProject; AntProject.addBuildListener hands it Ant's events.
 */
public interface AntBuildListener {

    void buildStarted(AntBuildEvent event);

    void buildFinished(AntBuildEvent event);

    void targetStarted(AntBuildEvent event);

    void targetFinished(AntBuildEvent event);

    void taskStarted(AntBuildEvent event);

    void taskFinished(AntBuildEvent event);

    void messageLogged(AntBuildEvent event);
}
