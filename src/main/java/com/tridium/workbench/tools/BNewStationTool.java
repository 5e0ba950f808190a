/*
 * Workbench tool that opens the new-station wizard for the invoking shell and returns null as its
 * command artifact.
 */
package com.tridium.workbench.tools;

import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BNewStationTool
  extends BWbTool
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNewStationTool.class);

//////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////

  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    // The cast requires a BNiagaraWbShell; any other BWbShell makes invoke throw
    // ClassCastException before the wizard opens.
    NewStationWizard.open((BNiagaraWbShell)shell);
    return null;
  }
}
