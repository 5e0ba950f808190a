/*
 * Workbench tool that adds nothing but its type registration. All other behaviour comes from
 * BWbNavNodeTool, and TYPE is loaded once when the class initializes and returned by getType.
 */
package com.tridium.workbench.tools;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

public class BResourceEstimatorTool
  extends BWbNavNodeTool
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * @return the Type for this class.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BResourceEstimatorTool.class);
}
