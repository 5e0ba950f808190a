// Stand-in for the workbench's job service tool (workbench:WbJobService): the nav node tool whose view
// (BWbJobServiceView) monitors the jobs of every job service the workbench is connected to.
package javax.baja.workbench.tool;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWbJobService
  extends BWbNavNodeTool
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbJobService.class);
}
