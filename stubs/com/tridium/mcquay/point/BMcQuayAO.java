// Stand-in for the controller driver's point type (com.tridium.mcquay.point): an analog output point.
package com.tridium.mcquay.point;

import javax.baja.control.BNumericWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayAO extends BNumericWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayAO.class);
}
