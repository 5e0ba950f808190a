/*
 * Edits a BBoolean with one check box: load sets the box state and label from the value, save
 * reads the state back, and each click both marks the editor modified and fires the editor's own
 * actionPerformed.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BBooleanFE edits a BBoolean with a check box.
 */
public class BBooleanFE
  extends BWbFieldEditor
{
  public BBooleanFE()
  {
    add("check", check);
    // One click feeds two links: this one flags unsaved changes, lk1 passes the action on as the
    // editor's event.
    linkTo("lk0", check, BCheckBox.actionPerformed, setModified);
    linkTo("lk1", check, BCheckBox.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    check.setSelected(((BBoolean)value).getBoolean());
    // The label is the loaded value's text for the context, so it does not follow later clicks.
    check.setText(value.toString(cx));
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    return BBoolean.make(check.isSelected());
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    check.setEnabled(!readonly);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanFE.class);

  private final BCheckBox check = new BCheckBox();
}
