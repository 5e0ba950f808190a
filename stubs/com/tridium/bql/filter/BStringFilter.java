// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BStringFilter): passes the
// records whose text column matches (exactly or as a part, including or excluding) the pattern.
package com.tridium.bql.filter;

import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringFilter extends BStruct
{
  public static final Property pattern = newProperty(0, BString.DEFAULT, null);
  public String getPattern() { return getString(pattern); }
  public void setPattern(String v) { setString(pattern, v, null); }
  public static final Property exact = newProperty(0, false, null);
  public boolean getExact() { return getBoolean(exact); }
  public void setExact(boolean v) { setBoolean(exact, v, null); }
  public static final Property include = newProperty(0, true, null);
  public boolean getInclude() { return getBoolean(include); }
  public void setInclude(boolean v) { setBoolean(include, v, null); }
  public static final Property matchCase = newProperty(0, false, null);
  public boolean getMatchCase() { return getBoolean(matchCase); }
  public void setMatchCase(boolean v) { setBoolean(matchCase, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringFilter.class);
}
