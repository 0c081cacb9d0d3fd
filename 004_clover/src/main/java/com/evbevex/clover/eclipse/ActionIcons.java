/*
 * Locates action icons under the plugin's install "icons/" folder and assigns them to actions. The
 * static initializer resolves the base URL once, and iconUrl joins a folder prefix and a file name
 * onto it.
 */
package com.evbevex.clover.eclipse;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Utilities regarding action icons management <br>
 * Permits to find relevant icons for toolbar and context menu actions.
 */
public class ActionIcons {

  /**
   * Stays null if the base URL cannot be formed; iconUrl then throws for every lookup.
   */
  private static URL iconsBase = null;

  static {
    String path = "icons/"; //$NON-NLS-1$
    try {
      iconsBase =
          new URL(CloverPlugin.getDefault().getDescriptor().getInstallURL(), path);
    } catch (MalformedURLException e) {
    }
  }

  public static void setActionIcons(IAction action, String name) {
    // For example, name "report.gif" gives dlcl16/report.gif, clcl16/report.gif and
    // elcl16/report.gif, all relative to the icons folder.
    setIconSet(action, "lcl16", name);
  }

  /**
   * Sets the icons (disabled, enabled, hover) for the given action from the icon folders
   * "d", "e" and "c" followed by the iconSet name.
   */
  private static void setIconSet(IAction action, String iconSet, String name) {
    try {
      ImageDescriptor id =
          ImageDescriptor.createFromURL(iconUrl("d" + iconSet, name));
      // A URL failure here only skips the disabled image; the hover and enabled images are still
      // attempted.
      if (id != null)
        action.setDisabledImageDescriptor(id);
    } catch (MalformedURLException e) {
    }
    try {
      ImageDescriptor id =
          ImageDescriptor.createFromURL(iconUrl("c" + iconSet, name));
      if (id != null)
        action.setHoverImageDescriptor(id);
    } catch (MalformedURLException e) {
    }
    // Unlike the disabled and hover images, the enabled image is always set. It falls back to the
    // missing-image descriptor when no URL can be built.
    action.setImageDescriptor(createDescriptor("e" + iconSet, name));
  }

  private static ImageDescriptor createDescriptor(String prefix,
                                                  String name) {
    try {
      return ImageDescriptor.createFromURL(iconUrl(prefix, name));
    } catch (MalformedURLException e) {
      return ImageDescriptor.getMissingImageDescriptor();
    }
  }

  private static URL iconUrl(String prefix, String name) throws MalformedURLException {
    if (iconsBase == null)
      throw new MalformedURLException();
    StringBuffer buffer = new StringBuffer(prefix);
    buffer.append('/');
    buffer.append(name);
    return new URL(iconsBase, buffer.toString());
  }
}
