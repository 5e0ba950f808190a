/*
 * Edits an enum value with a drop-down that lists the range's display tags, leaving out any
 * ordinal found in a "range" facet. Loading rebuilds the list and records, for each list position,
 * the ordinal it stands for. Saving maps the selected position back through that table, and keeps
 * the loaded value when nothing is selected.
 */
package com.tridium.obix.driver.export.ui;

import java.util.Arrays;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * A drop down combo box that excludes the ordinals passed as a facet range.
 *
 */
public class BLimitedFrozenEnumFE
    extends BWbFieldEditor
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BLimitedFrozenEnumFE.class);

  public BLimitedFrozenEnumFE()
  {
    setContent(combo);
    // These links forward the combo's modifications and actions to the editor's own modified and
    // action handlers.
    linkTo("lk0", combo, BTextDropDown.valueModified, setModified);
    linkTo("lk1", combo, BTextDropDown.actionPerformed, actionPerformed);
  }


  protected void doSetReadonly(boolean readonly)
  {
    combo.setDropDownEnabled(!readonly);
  }

  protected void doLoadValue(BObject obj, Context cx)
  {
    val = (BEnum) obj;
    range = val.getRange();
    valOrds = range.getOrdinals();
    ordinals = new int[valOrds.length];
    // The array is sized for every ordinal, but only as many slots as there are listed entries get
    // filled; the rest stay -1.
    Arrays.fill(ordinals, -1);

    String sel = null;
    combo.getList().removeAllItems();

    BEnumRange disallowedRange = (BEnumRange) cx.getFacet("range");

    int ndx=0;
    for (int i=0; i<valOrds.length; i++)
    {
      int vOrd = valOrds[i];
      String displayTag = range.getDisplayTag(vOrd, null);
      if (disallowedRange == null || !disallowedRange.isOrdinal(vOrd))
      {
        combo.getList().addItem(displayTag);
        // ndx counts only added entries, so ordinals[k] matches list index k. For example,
        // ordinals {0,1,2} with 1 disallowed give the list [tag0, tag2] and the table {0,2,-1}.
        ordinals[ndx++] = vOrd;
      }
      // The current value's tag is remembered even when its ordinal was left out of the list.
      if (vOrd == val.getOrdinal())
      {
        sel = displayTag;
      }
    }

    combo.setSelectedItem(sel);
  }

  protected BObject doSaveValue(BObject obj, Context cx)
  {
    int sel = combo.getSelectedIndex();
    // A negative index means no selection, so the unchanged loaded value is returned.
    if (sel < 0) return val;
    // ordinals holds the enum ordinal of each list entry
    return range.get(ordinals[sel]);
  }

///////////////////////////////////////////////////////////////////////
// Data Members
///////////////////////////////////////////////////////////////////////

  private BListDropDown combo = new BListDropDown();
  private BEnum    val;
  private BEnumRange range;
  private int[]    valOrds;
  private int[] ordinals;

}
