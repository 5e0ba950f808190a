// Stand-in for the controller driver's point type (com.tridium.mcquay.point): an analog input point.
package com.tridium.mcquay.point;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayAI extends BNumericPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayAI.class);
}
