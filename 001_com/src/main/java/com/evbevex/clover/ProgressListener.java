package com.evbevex.clover;

public interface ProgressListener {
    /**
     * No-op listener for callers that want no progress updates.
     */
    ProgressListener NONE = new ProgressListener() {
        public void onProgress(String label, float progress) {
        }
    };

    /**
     * called to update the progress notifier.
     *
     * @param label    the operation being performed
     * @param progress the progress made
     */
    void onProgress(String label, float progress);
}
