/*
 * Resolves an action's disabled, hover and enabled images from sibling folders under the plugin's
 * icons directory and sets them on the action. The icons root URL is built once in the static
 * initializer, and each image URL is that root plus a state-prefixed folder plus the file name. If
 * the root cannot be built, the disabled and hover images are left unset and the enabled image
 * becomes JFace's missing-image placeholder.
 */
package com.evbevex.clover.eclipse;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class ActionIcons {
    /**
     * Null when the install URL could not be joined with the icons folder; resolveIconUrl then
     * throws for every lookup.
     */
    private static URL iconRoot = null;
    private static final String LOCAL_DIR = "icons/";

    static {
        try {
            iconRoot = new URL(CloverPlugin.getInstance().getDescriptor().getInstallURL(), LOCAL_DIR);
        } catch (MalformedURLException e) {
            // ignored
        }
    }

    public static void setActionIcons(IAction action, String name) {
        applyIcons(action, "lcl16", name);
    }

    /**
     * For name "run.gif" the lookups are icons/dlcl16/run.gif (disabled), icons/clcl16/run.gif
     * (hover) and icons/elcl16/run.gif (enabled); a failed disabled or hover lookup is simply
     * skipped.
     */
    private static void applyIcons(IAction action, String dir, String name) {
        try {
            ImageDescriptor desc = ImageDescriptor.createFromURL(resolveIconUrl("d" + dir, name));
            if (desc != null) {
                action.setDisabledImageDescriptor(desc);
            }
        } catch (MalformedURLException mue) { /* noop */ }
        try {
            ImageDescriptor desc = ImageDescriptor.createFromURL(resolveIconUrl("c" + dir, name));
            if (desc != null) {
                action.setHoverImageDescriptor(desc);
            }
        } catch (MalformedURLException mue) { /* noop */ }
        // Unlike the two lookups above, the enabled image is always set, using a placeholder when
        // the URL cannot be formed.
        action.setImageDescriptor(createDescriptor("e" + dir, name));
    }

    private static ImageDescriptor createDescriptor(String prefix, String name) {
        try {
            return ImageDescriptor.createFromURL(resolveIconUrl(prefix, name));
        } catch (MalformedURLException e) {
            return ImageDescriptor.getMissingImageDescriptor();
        }
    }

    private static URL resolveIconUrl(String prefix, String name) throws MalformedURLException {
        if (iconRoot == null) {
            throw new MalformedURLException();
        }
        StringBuffer buf = new StringBuffer(prefix);
        buf.append('/').append(name);
        return new URL(iconRoot, buf.toString());
    }

}
