package com.tridium.workbench.tools;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

/**
 * Workbench tool that tells how to request a license for a host: the host id goes to
 * the vendor, who sends back the license file to import. No request leaves this
 * machine.
 */
public class BRequestLicenseTool
  extends BWbTool
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRequestLicenseTool.class);

  /** Request a license for this workbench's host. */
  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    requestLicense(shell, Sys.getHostId());
    return null;
  }

  /** Show the license request for the host with that id. */
  public static void requestLicense(BWidget owner, String hostId)
  {
    Lexicon lex = Lexicon.make(TYPE);
    BDialog.message(owner, lex.get("requestLicense.title", "Request License"),
      lex.get("requestLicense.message", "Send this host id to your vendor to request a license, then import the license file it sends back:") + "\n" + hostId);
  }
}
