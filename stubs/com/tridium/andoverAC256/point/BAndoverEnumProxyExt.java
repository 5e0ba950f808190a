// Stand-in for the serial controller driver's proxy extension of a enum point
// (com.tridium.andoverAC256.point).
package com.tridium.andoverAC256.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverEnumProxyExt extends BAndoverProxyExt
{
  public BAndoverEnumProxyExt() {}
  public BAndoverEnumProxyExt(String assignedName) { super(assignedName); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverEnumProxyExt.class);
}
