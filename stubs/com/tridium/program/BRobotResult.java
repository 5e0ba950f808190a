// Stand-in for the program module's robot result (com.tridium.program): how a robot's run ended:
// success or the cause of its failure, and what it wrote to its log.
package com.tridium.program;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRobotResult
  extends BStruct
{
  public static final Property success = newProperty(1, false, null);
  public boolean getSuccess() { return getBoolean(success); }
  public static final Property failCause = newProperty(1, "", null);
  public String getFailCause() { return getString(failCause); }
  public static final Property log = newProperty(1, "", null);
  public String getLog() { return getString(log); }

  public BRobotResult() {}
  public BRobotResult(boolean ok, String cause, String text)
  {
    setBoolean(success, ok, null);
    setString(failCause, cause == null ? "" : cause, null);
    setString(log, text, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotResult.class);
}
