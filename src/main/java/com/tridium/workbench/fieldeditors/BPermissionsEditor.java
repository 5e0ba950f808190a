/*
 * Builds a three-column grid of six check boxes, where LABELS, BITS and boxes line up by index.
 * Loading ticks each box whose bit the value has. Saving builds a new mask from the ticked boxes
 * alone, and read-only disables every box.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPermissionsEditor edits a permissions value as six check boxes: read, write
 * and invoke for operators and for admins.  Ticking a box marks the editor
 * modified; save gives the permissions of the ticked boxes.
 */
public class BPermissionsEditor
  extends BWbFieldEditor
{
  public BPermissionsEditor()
  {
    // Three columns put the operator boxes (indices 0 to 2) on the first row and the admin boxes
    // (3 to 5) on the second.
    BGridPane grid = new BGridPane(3);
    for (int i = 0; i < boxes.length; i++)
    {
      boxes[i] = new BCheckBox(LABELS[i]);
      grid.add("b" + i, boxes[i]);
      // The link names lk0 to lk5 stay distinct, so each box gets its own link to setModified.
      linkTo("lk" + i, boxes[i], BCheckBox.actionPerformed, setModified);
    }
    setContent(grid);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BPermissions p = (BPermissions)value;
    // For example, a value holding OPERATOR_READ and ADMIN_READ ticks boxes 0 and 3 and clears the
    // rest.
    for (int i = 0; i < boxes.length; i++) boxes[i].setSelected(p.has(BITS[i]));
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    int mask = 0;
    // The mask starts at 0, so only ticked boxes set bits. Ticking boxes 0 and 3 gives
    // OPERATOR_READ | ADMIN_READ, and any other bit of the loaded value is not carried over.
    for (int i = 0; i < boxes.length; i++) if (boxes[i].isSelected()) mask |= BITS[i];
    return BPermissions.make(mask);
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    for (BCheckBox b : boxes) b.setEnabled(!readonly);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsEditor.class);

  private static final String[] LABELS = { "Operator Read", "Operator Write", "Operator Invoke", "Admin Read", "Admin Write", "Admin Invoke" };
  private static final int[] BITS = { BPermissions.OPERATOR_READ, BPermissions.OPERATOR_WRITE, BPermissions.OPERATOR_INVOKE,
    BPermissions.ADMIN_READ, BPermissions.ADMIN_WRITE, BPermissions.ADMIN_INVOKE };

  /**
   * Holds six slots to match the six LABELS and BITS.
   */
  private final BCheckBox[] boxes = new BCheckBox[6];
}
