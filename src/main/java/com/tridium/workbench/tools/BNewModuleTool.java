/*
 * Workbench tool that starts the new-module wizard by passing the shell to NewModuleWizard.kickIt,
 * then returns null as its command artifact.
 */
package com.tridium.workbench.tools;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BNewModuleTool
  extends BWbTool
{
  @Override
  public Type getType() { return TYPE; }

  /**
   * Loaded once when the class initializes and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BNewModuleTool.class);

//////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////

  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    NewModuleWizard.kickIt(shell);
    return null;
  }
}
