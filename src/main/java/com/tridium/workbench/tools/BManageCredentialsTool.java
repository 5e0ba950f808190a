/*
 * Workbench tool that hands credential management to AuthUtil, passing the shell and this tool's
 * display name, and returns null as its command artifact.
 */
package com.tridium.workbench.tools;

import com.tridium.workbench.auth.AuthUtil;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BManageCredentialsTool
  extends BWbTool
{

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BManageCredentialsTool.class);

//////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////

  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    // The context argument is null, so the display name is looked up without a caller-supplied
    // context.
    AuthUtil.manageCredentials(shell, TYPE.getDisplayName(null));

    return null;
  }

}
