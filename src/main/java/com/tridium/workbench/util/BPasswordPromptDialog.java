package com.tridium.workbench.util;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BPasswordPromptDialog asks the user for a password (a private key's, a CA's) with an
 * explanation; open gives the password typed, or null when the user cancels.
 */
public class BPasswordPromptDialog
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordPromptDialog.class);

  public BPasswordPromptDialog() {}

  public BPasswordPromptDialog(BWidget owner, String title, String info)
  {
    super(owner, title, true, null);
    BGridPane grid = new BGridPane(1);
    grid.add(null, new BLabel(info));
    grid.add(null, passwordField);
    setContent(grid);
    setButtons(OK_CANCEL);
  }

  /** The password the user typed, or null when the dialog was cancelled. */
  public static BPassword open(BWidget owner, String title, String info)
  {
    BPasswordPromptDialog dialog = new BPasswordPromptDialog(owner, title, info);
    dialog.open();
    if (dialog.getCloseResult() != OK) return null;
    return BPassword.make(dialog.getPasswordField().getText());
  }

  /** The field the password is typed into. */
  public BTextField getPasswordField() { return passwordField; }

  private final BTextField passwordField = new BTextField("", 20);
}
