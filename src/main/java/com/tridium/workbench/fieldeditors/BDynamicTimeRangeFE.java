/*
 * Edits a BDynamicTimeRange with a drop down of range-type tags: load selects the loaded type's
 * tag, and save turns the picked tag back into a type and builds a range from it.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;

/**
 * BDynamicTimeRangeFE edits a BDynamicTimeRange: a drop down of the range types; a fixed time
 * range keeps the start and end it was loaded with.
 */
public class BDynamicTimeRangeFE
  extends BWbFieldEditor
{
  public BDynamicTimeRangeFE()
  {
    BEnumRange range = BDynamicTimeRangeType.timeRange.getRange();
    // Items are filled once, in ordinal order, with plain tags, which save passes to
    // BDynamicTimeRangeType.make.
    for (int ordinal : range.getOrdinals()) type.getList().addItem(range.getTag(ordinal));
    add("type", type);
    linkTo("lk0", type, BListDropDown.listActionPerformed, setModified);
  }

  /** Show the range. */
  @Override
  public void doLoadValue(BObject value, Context cx)
  {
    range = (BDynamicTimeRange)value;
    type.setSelectedItem(range.getRangeType().getTag());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    BDynamicTimeRangeType t = BDynamicTimeRangeType.make((String)type.getSelectedItem());
    // The loaded object is returned only when both it and the pick are timeRange, keeping its
    // start and end; switching to timeRange from another type gives a fresh make(t).
    if (t.equals(BDynamicTimeRangeType.timeRange) && range != null && range.getRangeType().equals(t)) return range;
    return BDynamicTimeRange.make(t);
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    type.setEnabled(!readonly);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeFE.class);

  private final BListDropDown type = new BListDropDown();
  /**
   * The last loaded value; null until a load.
   */
  private BDynamicTimeRange range;
}
