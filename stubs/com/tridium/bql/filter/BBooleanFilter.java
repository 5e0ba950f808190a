// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BBooleanFilter): passes the
// records whose boolean column has the filter's value.
package com.tridium.bql.filter;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanFilter extends BStruct
{
  public static final Property value = newProperty(0, true, null);
  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanFilter.class);
}
