// Stand-in for the serial controller driver's proxy extension of a boolean point
// (com.tridium.andoverAC256.point).
package com.tridium.andoverAC256.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverBooleanProxyExt extends BAndoverProxyExt
{
  public BAndoverBooleanProxyExt() {}
  public BAndoverBooleanProxyExt(String assignedName) { super(assignedName); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverBooleanProxyExt.class);
}
