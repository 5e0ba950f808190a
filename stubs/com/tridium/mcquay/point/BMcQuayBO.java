// Stand-in for the controller driver's point type (com.tridium.mcquay.point): a binary output point.
package com.tridium.mcquay.point;

import javax.baja.control.BBooleanWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayBO extends BBooleanWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayBO.class);
}
