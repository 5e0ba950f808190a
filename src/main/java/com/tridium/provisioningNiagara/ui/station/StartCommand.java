/*
 * Starts a station through its proxy under a busy cursor, pausing and reloading an optional output
 * pane around the start. Which statuses allow a start depends on the proxy's restart-enabled flag.
 * loadStation must run before checkEnabled or doInvoke, because both read the station.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class StartCommand extends Command
{


  public StartCommand(BWidget parent, BStationProxyOutputPane outputPane)
  {
      super(parent, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.startStation");
      this.outputPane = outputPane;
      setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
      this.station = station;
      checkEnabled();
  }

  /**
   * Enable if the station is not running, starting or stopping.
   * Without restart support, halted and failed stations are excluded too.
   */
  public void checkEnabled()
  {
     // With restart support, any status other than running, starting or stopping enables the
     // command, so a halted or failed station can be started again. Without restart support,
     // halted and failed are excluded as well.
     if(station.getIsRestartEnabled() == true)
        setEnabled((station.getStationStatus() != BStationStatus.running) &&
            (station.getStationStatus() != BStationStatus.starting) &&
            (station.getStationStatus() != BStationStatus.stopping ));
     else setEnabled((station.getStationStatus() != BStationStatus.running) &&
          (station.getStationStatus() != BStationStatus.halted) &&
          (station.getStationStatus() != BStationStatus.failed) &&
          (station.getStationStatus() != BStationStatus.starting) &&
          (station.getStationStatus() != BStationStatus.stopping));
  }

  /**
   * Start the station, reloading the output pane if there is one.  Busy cursor.
   */
  public CommandArtifact doInvoke()
  {
    BWidgetShell shell = (BWidgetShell)getOwner().getShell();
    try
    {
        if(shell != null)shell.enterBusy();
       if(outputPane != null)
       {
           // Updates stop before the start and the pane loads afterwards, so it reads output from
           // the started station. If startStation throws, load is skipped and the pane stays
           // stopped.
           outputPane.stopUpdates();
           station.startStation();
           outputPane.load();
       }
       else station.startStation();
    }
    catch(Throwable e)
    {
        CommandUtil.error(this, e);
    }
    finally
    {
      if (shell != null)shell.exitBusy();

    }
    return null;
  }
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private BStationProxy station = null;
  private BStationProxyOutputPane outputPane;
}
