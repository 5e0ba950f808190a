/*
 * Asks the user for a file path, then opens a BStationProxyOutputDialog that is given that path
 * along with the station. It starts disabled and is enabled for every status except unknown once
 * loadStation runs.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platDaemon.ui.widget.BCreateFileDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.file.FilePath;
import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class StreamOutputCommand extends Command
{


  public StreamOutputCommand(BWidget parent)
  {
      super(parent, lex, "ProvisioningStationDirector.command.streamOutput");
      setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
      this.station = station;
      checkEnabled();
  }


  public void checkEnabled()
  {
      setEnabled((station.getStationStatus() != BStationStatus.unknown));
  }


  public CommandArtifact doInvoke()
  {
    try
    {
      String m = lex.getText("ProvisioningStationDirector.command.streamOutput.saveAs.dlgMessage");
      FilePath path = BCreateFileDialog.getPath(getOwner(), null, lex.getText("ProvisioningStationDirector.command.streamOutput.saveAs.dlgTitle"),m,null,"txt") ;

      // A null path ends the command without opening any output dialog. Errors from either dialog
      // go to CommandUtil.error.
      if (path != null)
      {
        new BStationProxyOutputDialog(getOwner(), station, path).open();
      }
    }
    catch(Throwable e)
    {
        CommandUtil.error(this, e);
    }
    return null;
  }

  private BStationProxy station;
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
