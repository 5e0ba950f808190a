// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BIntegerFilter): passes the
// records whose integer column lies between the enabled bounds.
package com.tridium.bql.filter;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIntegerFilter extends BStruct
{
  public static final Property minValue = newProperty(0, 0, null);
  public int getMinValue() { return getInt(minValue); }
  public static final Property maxValue = newProperty(0, 0, null);
  public int getMaxValue() { return getInt(maxValue); }
  public static final Property minEnabled = newProperty(0, false, null);
  public boolean getMinEnabled() { return getBoolean(minEnabled); }
  public void setMinEnabled(boolean v) { setBoolean(minEnabled, v, null); }
  public static final Property maxEnabled = newProperty(0, false, null);
  public boolean getMaxEnabled() { return getBoolean(maxEnabled); }
  public void setMaxEnabled(boolean v) { setBoolean(maxEnabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntegerFilter.class);
}
