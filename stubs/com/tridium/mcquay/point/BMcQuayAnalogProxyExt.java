// Stand-in for the controller driver's proxy extension of a numeric point (com.tridium.mcquay.point).
package com.tridium.mcquay.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayAnalogProxyExt extends BMcQuayProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayAnalogProxyExt.class);
}
