/*
 * Shows a BBacnetBinaryPv as a two-entry drop-down, with inactive at index 0 and active at index
 * 1. Changes mark the editor modified and forward actionPerformed.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.enums.BBacnetBinaryPv;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBacnetBinaryPvFE
  extends BWbFieldEditor
{

  public BBacnetBinaryPvFE()
  {
    BListDropDown combo = new BListDropDown();
    setContent(combo);
    linkTo("lk0", combo, BListDropDown.valueModified, setModified);
    linkTo("lk1", combo, BListDropDown.actionPerformed, actionPerformed);
  }

  protected void doSetReadonly(boolean readonly)
  {
    BListDropDown combo = (BListDropDown)getContent();
    combo.setDropDownEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BListDropDown combo = (BListDropDown)getContent();
    BBacnetBinaryPv pv = (BBacnetBinaryPv)value;
    // The list is rebuilt on every load, so the tag text follows the context passed to that load.
    combo.getList().removeAllItems();
    combo.getList().addItem(BBacnetBinaryPv.inactive.getTag(cx));
    combo.getList().addItem(BBacnetBinaryPv.active.getTag(cx));
    combo.setSelectedIndex(pv.isActive() ? 1 : 0);
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    BListDropDown combo = (BListDropDown)getContent();
    int val = combo.getSelectedIndex();
    // Any index other than 0 is saved as active.
    return val != 0 ? BBacnetBinaryPv.active : BBacnetBinaryPv.inactive;
  }

  @Override
public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBacnetBinaryPvFE.class);

}
