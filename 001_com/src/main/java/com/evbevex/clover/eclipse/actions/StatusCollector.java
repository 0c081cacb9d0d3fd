/*
 * Collects IStatus entries and turns them into one status. The result is either the single entry
 * itself, or a MultiStatus under the "com.evbevex.clover.eclipse" id that wraps all of them.
 * CloverProgressAction creates one collector per run, and subclasses add to it.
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
	 * The list is created lazily and stays null until the first add or getStatus call, so a fresh
	 * collector reports no errors.
	 */
	private List entries;

	public void addError(String msg, Throwable throwable) {
		addEntry(IStatus.ERROR, msg, throwable);
	}

	public void addEntry(int severity, String msg, Throwable throwable) {
		int code = 0;
		// The throwable's message is appended after a space; for example, "Error executing
		// action:" with a cause message "boom" becomes "Error executing action: boom".
		if (throwable != null) msg += " " + throwable.getMessage();
		ensureEntries();
		entries.add(new Status(severity, "com.evbevex.clover.eclipse", code, msg, throwable));
	}

	/**
	 * Counts entries of any severity, not only ERROR ones.
	 */
	public boolean hasErrors() {
		return entries != null && !entries.isEmpty();
	}

	public CoreException toCoreException() {
		return new CoreException(getStatus());
	}

	public IStatus getStatus() {
		ensureEntries();
		// With no entries this builds an empty MultiStatus with OK severity.
		if (entries.size() == 1) {
			return (IStatus) entries.get(0);
		} else {
			return new MultiStatus("com.evbevex.clover.eclipse", IStatus.OK,
				(IStatus[]) entries.toArray(new IStatus[entries.size()]), "Clover problems:", null);
		}
	}

	private void ensureEntries() {
		if (entries == null) entries = new ArrayList();
	}


	public void addStatus(IStatus status) {
		ensureEntries();
		// A multi-status is flattened one level, so each of its children becomes a separate entry.
		if (status.isMultiStatus()) {
			entries.addAll(Arrays.asList(status.getChildren()));
		} else {
			entries.add(status);
		}
	}
}
