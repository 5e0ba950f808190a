// Stand-in for the program module's robot code (com.tridium.program): the compiled code of a robot
// (a com.tridium.program.Robot subclass) that program services run.
package com.tridium.program;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRobotCode
  extends BCode
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotCode.class);
}
