/*
 * Edits a password through two text fields stacked in one column. Typing in either field marks the
 * editor modified, and the confirm field's action event fires the editor's action. Loading clears
 * both fields, whatever the value. Saving builds a new BPassword from the first field only when
 * both texts match exactly.
 */
package com.tridium.workbench.user;

import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BConfirmPasswordFE edits a password that is typed twice: saving refuses two entries that differ.
 * The password loaded is never shown.
 */
public class BConfirmPasswordFE
  extends BWbFieldEditor
{
  public BConfirmPasswordFE()
  {
    BGridPane pane = new BGridPane(1);
    pane.add("password", password);
    pane.add("confirm", confirm);
    setContent(pane);
    linkTo("lk0", password, BTextField.textModified, setModified);
    linkTo("lk1", confirm, BTextField.textModified, setModified);
    linkTo("lk2", confirm, BTextField.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    password.setText("");
    confirm.setText("");
  }

  /** The password typed, when both entries are the same. */
  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The comparison is exact and case-sensitive; two empty fields match and save a password made
    // from the empty string.
    if (!password.getText().equals(confirm.getText()))
      throw new LocalizableException("workbench", "password.mismatch");
    return BPassword.make(password.getText());
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    // Both fields always change read-only state together.
    password.setEditable(!readonly);
    confirm.setEditable(!readonly);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfirmPasswordFE.class);

  private final BTextField password = new BTextField("", 20);
  private final BTextField confirm = new BTextField("", 20);
}
