// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): what a file chooser of the page picks, and the files picked.
package com.teamdev.jxbrowser.chromium;

import java.io.File;

public class FileChooserParams
{
  public FileChooserParams(FileChooserMode mode) { this.mode = mode; }

  public FileChooserMode getMode() { return mode; }
  public void setSelectedFiles(File... files) { selected = files.clone(); }
  public File[] getSelectedFiles() { return selected.clone(); }

  private final FileChooserMode mode;
  private File[] selected = new File[0];
}
