package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDialogFE is the base of the field editors which show a summary of
 * the value and edit it in a dialog: the edit button ("...") calls
 * doEditPressed.
 */
public abstract class BDialogFE
  extends BWbFieldEditor
{
  /** Linked to the edit button. */
  public static final Action editPressed = newAction(Flags.HIDDEN, null);

  public BDialogFE()
  {
    linkTo("lkEdit", editButton, BButton.actionPerformed, editPressed);
  }

  /** The button which opens the dialog. */
  public BButton getEditButton() { return editButton; }

  /** Open the dialog to edit the value. */
  public void doEditPressed() throws Exception {}

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    editButton.setEnabled(!readonly);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDialogFE.class);

  private final BButton editButton = new BButton("...");
}
