/*
 * Workbench tool whose invocation opens its converter dialog on the calling shell and then
 * returns, so the dialog does all the conversion work.
 */
package com.tridium.nrioConversion.ui.tool;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

@NiagaraType
public class BNdioToNrioConverter
  extends BWbTool
{
  public Type getType() { return TYPE; }
  /**
   * Type registered with the Niagara type system for this class and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BNdioToNrioConverter.class);


  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    BNdioToNrioConverterDialog.show(shell);
    
    // No command artifact is produced for the shell.
    return null;
  }
}
