package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.CloverOptions;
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

public class AboutAction extends CloverBaseAction {

    /**
     * Lazily created by loadLogo; null until the dialog is first opened.
     */
    private Image logoImage;
    private final CloverView view;

    public AboutAction(CloverView view) {
        super(view.getSite());
        setForced(true);
        this.view = view;
        setText("About Clover");
    }

    private Image loadLogo() {
        // A disposed image can no longer be drawn, so it is fetched again from the registry,
        // which owns and disposes it, in that case as well as on first use.
        if (logoImage == null || logoImage.isDisposed()) {
            logoImage = CloverPlugin.getDefault()
                    .getImageRegistry().get("logo");
        }
        return logoImage;
    }

    public void run (IProgressMonitor ipm) throws InvocationTargetException, InterruptedException {
        // The viewer's control must already exist, since its shell becomes the dialog's parent.
        Shell shell = view.getViewer().getControl().getShell();

        Dialog d = new AboutDialog(shell);
        d.open();
    }

    class AboutDialog extends Dialog {
        public AboutDialog(Shell shell) {
            super(shell);
        }

        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Clover Eclipse Plugin");
        }

        protected Control createDialogArea(Composite parent) {
            // The base dialog area is a Composite, and the labels below are stacked in it in the
            // order they are created.
            Composite comp = (Composite) super.createDialogArea(parent);
            String licensee;
            // The second licensee line depends on the registration flag: the registered owner if
            // it is set, otherwise the unregistered owner text.
            if (CloverOptions.isRegistered) {
                licensee = CloverOptions.productName + "\n" + CloverOptions.registeredOwner;
            } else {
                licensee = CloverOptions.productName + "\n" + CloverOptions.unregisteredOwner;
            }

            Label l = new Label(comp, SWT.SINGLE);
            // Qualified with the outer instance so that every dialog opened from this action
            // shares the cached logo.
            l.setImage(AboutAction.this.loadLogo());

            l = new Label(comp, SWT.NONE);
            l.setText("Copyright (C) 2002,2003 Example Software");

            l = new Label(comp, SWT.NONE);
            l.setText("http://www.example-software.example/clover");

            l = new Label(comp, SWT.NONE);
            l.setText("Version 1.2.12 (build-667)");

            l = new Label(comp, SWT.NONE);
            l.setText("Licensed to " + licensee);

            return comp;
        }
    }
}
