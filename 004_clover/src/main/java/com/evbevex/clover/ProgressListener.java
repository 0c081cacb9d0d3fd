/*
 * Callback type for reporting a message together with a completion value during long work.
 */
package com.evbevex.clover;

/**
 * listener interface for receiving notification of progress during long-running jobs
 */
public interface ProgressListener {

    /**
     * Shared listener that ignores every call, for places that need a non-null listener.
     */
    public static final ProgressListener NO_OP = new ProgressListener() {
        public void onProgress(String msg, float pcComplete) {
        }
    };

    /**
     * notify a listener of progress
     *
     * @param labelString description
     * @param percentage  progress
     */
    void onProgress(String labelString, float percentage);
}
