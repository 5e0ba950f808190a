// Stand-in for the serial controller driver's proxy extension of a string point
// (com.tridium.andoverAC256.point).
package com.tridium.andoverAC256.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverStringProxyExt extends BAndoverProxyExt
{
  public BAndoverStringProxyExt() {}
  public BAndoverStringProxyExt(String assignedName) { super(assignedName); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverStringProxyExt.class);
}
