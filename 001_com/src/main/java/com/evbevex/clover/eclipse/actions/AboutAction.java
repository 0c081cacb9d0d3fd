package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutAction extends CloverProgressAction {
	private Image logoImage;

	private final CloverView view;

	public AboutAction(CloverView view) {
		super(view.getSite());
		// Forcing skips the license check in CloverProgressAction.run, so the about box can still
		// be opened when no valid license is present.
		setForce(true);
		this.view = view;
		setText("About Clover");
	}

	private Image loadLogo() {
		// Fetched once from the registry, which owns and disposes it; fetched again only after it
		// has been disposed.
		if (logoImage == null || logoImage.isDisposed()) {
			logoImage = CloverPlugin.getInstance().getImageRegistry().get("logo");
		}
		return logoImage;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The dialog is parented to the shell that owns the view's tree control, so it opens modal
		// over that window.
		final Control tree = view.getTreeViewer().getControl();
		Shell shell = tree.getShell();
		AboutDialog dialog = new AboutDialog(shell);
		dialog.open();
	}

	class AboutDialog extends Dialog {
		public AboutDialog(Shell parentShell) {
			super(parentShell);
		}

		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Clover Eclipse Plugin");
		}

		protected Control createDialogArea(Composite parent) {
			Composite comp = (Composite) super.createDialogArea(parent);
			String licensePrefix = "";
			String licensee = "";

			// With debugging off the licensee shown is CoverageOptions.label, and with debugging
			// on it is CoverageOptions.name. In both cases it follows the home directory and a
			// newline.
			if (!CoverageOptions.debugEnabled) {
				licensePrefix = CoverageOptions.homeDir + "\n";
				licensee = CoverageOptions.label;
			} else {
				licensePrefix = CoverageOptions.homeDir + "\n";
				licensee = CoverageOptions.name;
			}

			Label emblem = new Label(comp, SWT.SHADOW_IN);
			emblem.setImage(loadLogo());

			Label license1 = new Label(comp, SWT.NONE);
			license1.setText("Copyright (C) 2002,2003 Example Vendor P/L");

			Label license2 = new Label(comp, SWT.NONE);
			license2.setText("http://www.vendor.example/clover");

			Label version = new Label(comp, SWT.NONE);
			version.setText("Version 1.2.1 (build-593)");

			Label licensed = new Label(comp, SWT.NONE);
			licensed.setText("Licensed to " + licensePrefix + licensee);

			return comp;
		}
	}
}
