// Stand-in for the controller driver's point type (com.tridium.mcquay.point): an enum register point.
package com.tridium.mcquay.point;

import javax.baja.control.BEnumPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayEnum extends BEnumPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayEnum.class);
}
