package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFrozenEnumFE edits an enum as a drop down of the tags of its range;
 * picking a tag marks the editor modified, and save gives the picked enum.
 */
public class BFrozenEnumFE
  extends BWbFieldEditor
{
  public BFrozenEnumFE()
  {
    add("list", list);
    linkTo("lk0", list, BListDropDown.valueModified, setModified);
    linkTo("lk1", list, BListDropDown.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    range = ((BEnum)value).getRange();
    list.getList().removeAllItems();
    for (int o : range.getOrdinals()) list.getList().addItem(range.getDisplayTag(o, cx));
    int[] ords = range.getOrdinals();
    for (int i = 0; i < ords.length; i++)
      if (ords[i] == ((BEnum)value).getOrdinal()) list.setSelectedIndex(i);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    int i = list.getSelectedIndex();
    return i < 0 ? value : range.get(range.getOrdinals()[i]);
  }

  @Override
  protected void doSetReadonly(boolean readonly) { list.setEnabled(!readonly); }

  /** The drop down of the tags. */
  public BListDropDown getDropDown() { return list; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnumFE.class);

  private final BListDropDown list = new BListDropDown();
  private BEnumRange range;
}
