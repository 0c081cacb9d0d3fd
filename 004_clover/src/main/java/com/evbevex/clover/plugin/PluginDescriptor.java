package com.evbevex.clover.plugin;

import java.io.File;

import javax.swing.Icon;

/**
 * Provides information about any plugin: its name, data file,
 * output directory and icons.
 */
public abstract class PluginDescriptor {

  public abstract String getName();

  public abstract File getDataFile();

  public abstract File getOutputDir();

  public abstract Icon[] getIcons();

}
