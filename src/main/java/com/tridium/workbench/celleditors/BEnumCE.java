package com.tridium.workbench.celleditors;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.celleditor.BListDropDownCE;

/**
 * BEnumCE is the cell editor of an enum: a drop down of the display tags of
 * its range.  Save gives the enum of the picked tag.
 */
public class BEnumCE
    extends BListDropDownCE {

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumCE.class);

  //endregion Type

  @Override
  protected void doLoadValue(BObject value, Context cx)
      throws Exception {
    BEnum e = (BEnum) value;
    range = e.getRange();
    ordinals = range.getOrdinals();
    getListDropDown().getList().removeAllItems();
    for (int i = 0; i < ordinals.length; i++) {
      getListDropDown().getList().addItem(range.getDisplayTag(ordinals[i], cx));
      if (ordinals[i] == e.getOrdinal()) getListDropDown().setSelectedIndex(i);
    }
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
      throws Exception {
    int i = getListDropDown().getSelectedIndex();
    return i < 0 ? value : range.get(ordinals[i]);
  }

  @Override
  protected void doSetReadonly(boolean readonly) {
    getListDropDown().setEnabled(!readonly);
  }

  private BEnumRange range;
  private int[] ordinals = new int[0];
}
