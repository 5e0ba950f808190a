// Stand-in for the framework's option dialogs (com.tridium.ui.BOptionDialog): the prompts answer as
// BDialog.prompt does.
package com.tridium.ui;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public final class BOptionDialog
{
  private BOptionDialog() {}

  public static String promptFileName(BWidget owner, String title, String def) { return BDialog.prompt(owner, title, def, 30); }
}
