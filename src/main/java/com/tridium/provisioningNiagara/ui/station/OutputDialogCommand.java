/*
 * Opens a BStationProxyOutputDialog for the loaded station, and is enabled for every status except
 * unknown. Unlike most of these station commands, its constructor does not disable it, so it keeps
 * whatever enable state the superclass gives until loadStation runs checkEnabled.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * This command opens a BStationProxyOutputDialog for the station
 *
 */
public class OutputDialogCommand extends Command
{
    public OutputDialogCommand(BWidget parent)
    {
        super(parent, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.outputDialog");
    }

    public void loadStation(BStationProxy station)
    {
        this.station = station;
        checkEnabled();
    }

    /**
     * This command is enabled if we are not in unknown mode
     */
    public void checkEnabled()
    {
        setEnabled((station.getStationStatus() != BStationStatus.unknown));
    }


    /**
     * Open up the dialog
     */
    public CommandArtifact doInvoke()
    {
      try
      {
          // A new dialog is built on each invocation with the owner widget as parent. Construction
          // or open failures go to CommandUtil.error.
          new BStationProxyOutputDialog(getOwner(), station).open();
      }
      catch(Throwable e)
      {
          CommandUtil.error(this, e);
      }
      return null;
    }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

    private BStationProxy station = null;
}
