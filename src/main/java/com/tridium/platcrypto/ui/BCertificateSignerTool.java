/*
 * A Workbench tool that, when invoked, opens the certificate signer dialog centred on the shell
 * and returns no command artifact.
 */
package com.tridium.platcrypto.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BCertificateSignerTool
  extends BWbTool
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateSignerTool.class);
 
  public CommandArtifact invoke(BWbShell shell) throws Exception
  {
    BCertificateSignerDialog.show(shell);
    return null;
  }

}
