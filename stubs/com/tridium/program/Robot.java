// Stand-in for the program module's robot (com.tridium.program): the base of a program a station
// runs once; what it writes to log is kept with the run's result.
package com.tridium.program;

import java.io.PrintWriter;

public abstract class Robot
{
  public abstract void run() throws Exception;

  /** Where the robot writes its results. */
  protected PrintWriter log;

  void setLog(PrintWriter log) { this.log = log; }
}
