/*
 * Asks a station proxy to dump its threads, and is enabled only while the proxy reports running,
 * stopping or starting. The two-argument constructor chains to the owner-only constructor, which
 * starts the command disabled. It then loads the station, so the enable state follows the status
 * at load time. Callers of the owner-only constructor must call loadStation before checkEnabled or
 * doInvoke, because both read the station field.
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

/**
 * This command asks the station to dump its threads
 *
 */
public class DumpThreadCommand extends Command
{

    public DumpThreadCommand(BWidget parent, BStationProxy station)
    {
        this(parent);
        loadStation(station);
    }

    public DumpThreadCommand(BWidget owner)
    {
        super(owner, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.dumpThread");
        setEnabled(false);
    }

    public void loadStation(BStationProxy station)
    {
        this.station = station;
        checkEnabled();
    }

    /**
     * Enable if the station is running, stopping or starting.
     */
    public void checkEnabled()
    {
        setEnabled((station.getStationStatus() == BStationStatus.running) ||
                (station.getStationStatus() == BStationStatus.stopping ) ||
                (station.getStationStatus() == BStationStatus.starting ));
    }

    /**
     * Dump the station threads.  Busy cursor.
     */
    public CommandArtifact doInvoke()
    {
      BWidgetShell shell = (BWidgetShell)getOwner().getShell();
      try
      {
          // The shell may be null, so each busy call is guarded. The finally block leaves busy
          // mode even when dumpThreads throws, and any failure is reported through
          // CommandUtil.error instead of propagating.
          if(shell != null)shell.enterBusy();
          station.dumpThreads();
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

    private BStationProxy station;
}
