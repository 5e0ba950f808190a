/*
 * Clears a station output pane's text when invoked and reports any error from the clear through
 * CommandUtil instead of letting it propagate. The command's label comes from the
 * provisioningNiagara lexicon.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class ClearOutputCommand
        extends Command
{
  public ClearOutputCommand(BWidget owner, BStationProxyOutputPane pOutputPane)
  {
    super(owner, lex,
      "ProvisioningStationDirector.command.clearOutput");
    this.outputPane = pOutputPane;
    checkEnabled();
  }

  /**
   * Always enabled.
   */
  public void checkEnabled()
  {
  }

  public CommandArtifact doInvoke()
  {

    try
    {
      outputPane.clearText();
    }
    catch (Throwable t)
    {
      // Because Throwable is caught, errors as well as exceptions from the pane are reported here,
      // and the command returns no artifact either way.
      CommandUtil.error(this, t);
      return null;
    }
    return null;
  }

  /**
   * lexicon
   */
  private static Lexicon lex = Lexicon.make(
          "provisioningNiagara");
  private BStationProxyOutputPane outputPane;

}
