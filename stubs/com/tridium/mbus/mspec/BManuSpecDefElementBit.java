// Stand-in for the metering-bus driver's manufacturer specific bit element
// (com.tridium.mbus.mspec): an element read as a bit, by its byte and bit masks (or'ed if orFlag).
package com.tridium.mbus.mspec;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BManuSpecDefElementBit extends BManuSpecDefElement
{
  public static final Property byteMask = newProperty(0, 0xff, null);
  public static final Property bitMask = newProperty(0, 1, null);
  public static final Property orFlag = newProperty(0, false, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManuSpecDefElementBit.class);
}
