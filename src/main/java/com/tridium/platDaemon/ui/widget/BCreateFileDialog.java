package com.tridium.platDaemon.ui.widget;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

/**
 * BCreateFileDialog asks for the name of a new file (given the extension) in
 * the user's home folder.
 */
public final class BCreateFileDialog
{
  /**
   * The path of the new file the user names, or null when the user cancels.
   */
  public static FilePath getPath(BWidget owner, BOrd dir, String title, String message, String defaultName, String extension)
  {
    String name = BDialog.prompt(owner, title, defaultName == null ? "" : defaultName, 30);
    if (name == null || name.trim().isEmpty())
      return null;
    name = name.trim();
    if (extension != null && !name.endsWith("." + extension))
      name += "." + extension;
    return new FilePath("~" + name);
  }

  private BCreateFileDialog() {}
}
