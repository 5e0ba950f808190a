/*
 * Workbench tool whose invoke starts the driver wizard through NewDriverWizard2.kickIt on the
 * given shell and returns no command artifact.
 */
package com.tridium.devkit.wizards;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

/**
 * This is the tool to the invoke driver wizard.
 *
 */
public class BNewDriverTool
  extends BWbTool
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNewDriverTool.class);

  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    NewDriverWizard2.kickIt(shell);
    return null;
  }
}
