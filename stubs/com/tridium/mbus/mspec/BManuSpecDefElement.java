// Stand-in for the metering-bus driver's manufacturer specific data element
// (com.tridium.mbus.mspec): the bytes of a value, by offset and length in the data.
package com.tridium.mbus.mspec;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BManuSpecDefElement extends BComponent
{
  public static final Property offset = newProperty(0, 0, null);
  public static final Property length = newProperty(0, 1, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManuSpecDefElement.class);
}
