/*
 * Workbench tool that, when invoked, hands the calling shell to EmbeddedDeviceFontWizard.open and
 * returns null as its command artifact.
 */
package com.tridium.workbench.tools;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BEmbeddedDeviceFontTool
  extends BWbTool
{

  @Override
  public Type getType() { return TYPE; }

  /**
   * Loaded once when the class initializes and returned by getType for every instance.
   */
  public static final Type TYPE = Sys.loadType(BEmbeddedDeviceFontTool.class);

//////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////

  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    EmbeddedDeviceFontWizard.open(shell);
    return null;
  }
}
