// Stand-in for the controller driver's point type (com.tridium.mcquay.point): a binary input point.
package com.tridium.mcquay.point;

import javax.baja.control.BBooleanPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayBI extends BBooleanPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayBI.class);
}
