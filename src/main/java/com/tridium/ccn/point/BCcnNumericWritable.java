package com.tridium.ccn.point;

import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;

import javax.baja.control.BNumericWritable;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Numeric writable point of a CCN table, as the boolean and string writables: the actions that do
 * not apply to its proxy kind are hidden, it may only sit in a table, and losing a link releases
 * the controller's force.
 */
public class BCcnNumericWritable extends BNumericWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnNumericWritable.class);

  public void started()
    throws Exception
  {
    super.started();
    if (getProxyExt() instanceof BCcnNonForcableProxy)
    {
      hide("override");
      hide("auto");
      hide("emergencyOverride");
      hide("emergencyAuto");
    }
    else if (getProxyExt() instanceof BCcnOutputProxy)
    {
      hide("set");
      hide("emergencyOverride");
      hide("emergencyAuto");
    }
  }

  private void hide(String slot)
  {
    if (getSlot(slot) != null) setFlags(getSlot(slot), Flags.HIDDEN);
  }

  public boolean isParentLegal(BComponent parent)
    throws LocalizableRuntimeException
  {
    if (parent instanceof BCcnPicTable || parent instanceof BCcnDataTable || parent instanceof BCcnFidTable)
      return true;
    throw new LocalizableRuntimeException("ccn", "CcnProxy.Drop");
  }

  public void removed(Property property, BValue oldValue, Context context)
  {
    if (oldValue instanceof BLink && getProxyExt() instanceof BCcnOutputProxy)
    {
      BCcnOutputProxy out = (BCcnOutputProxy)getProxyExt();
      out.autoValue(out, true);
    }
  }
}
