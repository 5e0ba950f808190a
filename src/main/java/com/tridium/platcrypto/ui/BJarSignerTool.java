/*
 * Adds a workbench tool whose invocation opens the jar-signing dialog over the current shell.
 */
package com.tridium.platcrypto.ui;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

@NiagaraType
      public class BJarSignerTool
    extends BWbTool
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BJarSignerTool.class);

  /**
   * Returns null because the dialog does all the work and yields no command artifact.
   */
  public CommandArtifact invoke(BWbShell shell) throws Exception
  {
    BJarSignerDialog.show(shell);
    return null;
  } 
}
