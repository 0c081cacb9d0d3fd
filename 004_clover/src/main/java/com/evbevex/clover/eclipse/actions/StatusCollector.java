/*
 * Gathers problem statuses under one plugin id and turns them into a single IStatus or a
 * CoreException. Callers add entries through logError, addEntry or addStatus, check hasProblems,
 * and then ask for getStatus or toException.
 */
package com.evbevex.clover.eclipse.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class StatusCollector {

    /**
     * Null until the first entry is added; hasProblems treats null the same as empty.
     */
    private List statuses;

    public void logError(String message, Throwable t) {
        addEntry(IStatus.ERROR, message, t);
    }

    public void addEntry(int code, String message, Throwable t) {
        // The throwable's message is appended after a space, so it shows in the status text as
        // well as being kept as the exception.
        if (t != null)
            message = message + " " + t.getMessage();
        ensureList();
        statuses.add(new Status(code, "com.evbevex.clover.eclipse", 0, message, t));
    }


    public boolean hasProblems() {
        return statuses != null && !statuses.isEmpty();
    }

    public CoreException toException() {
        return new CoreException(getStatus());
    }

    /**
     * One entry is returned as it is; any other count, including zero, is wrapped in a
     * MultiStatus. With no entries, ensureList creates an empty list, so the result is a
     * MultiStatus with no children.
     */
    public IStatus getStatus() {
        ensureList();
        if (statuses.size() == 1) {
            return (IStatus) statuses.get(0);
        }
        return new MultiStatus("com.evbevex.clover.eclipse", 0,
                (IStatus[]) statuses.toArray(new IStatus[statuses.size()]),
                "Clover problems:", null);
    }

    private void ensureList() {
        if (statuses == null) {
            statuses = new ArrayList();
        }
    }

    public void addStatus(IStatus status) {
        ensureList();
        // A multi-status is flattened one level by storing its direct children, so getStatus never
        // nests the collector's own MultiStatus inside another.
        if (status.isMultiStatus()) {
            statuses.addAll(Arrays.asList(status.getChildren()));
        } else {
            statuses.add(status);
        }
    }
}
