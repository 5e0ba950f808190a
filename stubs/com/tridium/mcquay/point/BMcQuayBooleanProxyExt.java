// Stand-in for the controller driver's proxy extension of a boolean point (com.tridium.mcquay.point).
package com.tridium.mcquay.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayBooleanProxyExt extends BMcQuayProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayBooleanProxyExt.class);
}
