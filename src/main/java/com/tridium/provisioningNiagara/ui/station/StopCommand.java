/*
 * Stops a station through its proxy after the user confirms a warning dialog that names the
 * station. It is enabled only when the proxy is running and accepting messages. The listener given
 * at construction is handed to stopStation together with a null first argument. loadStation stores
 * the station and recomputes the enable state, and it must precede checkEnabled and doInvokeAsync,
 * which both read it.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * This command stops the station
 *
 */
public class StopCommand extends AsyncCommand
{


    public StopCommand(BWidget parent,  DaemonSessionTaskListener listener)
    {
        super(parent, lex, "ProvisioningStationDirector.command.stopStation");
        setEnabled(false);
        taskListener = listener;
    }

    public void loadStation(BStationProxy station)
    {
        this.station = station;
        checkEnabled();
    }

    /**
     * Enable if the station is running and accepting messages.
     */
    public void checkEnabled()
    {
        setEnabled(((station.getIsAcceptingMessages()) && (station.getStationStatus() == BStationStatus.running)) );
    }

    /**
     * Open up a confirmation dialog.  If user wants to continue,
     * stop this station
     */
    public void doInvokeAsync()
    {
      try
      {
          // The title and the message each format the station display name as their only argument.
          String title   = lex.getText("ProvisioningStationDirector.command.stopStation.dlgTitle",
                                        new Object[]{station.getStationDisplayName()});
          String message = lex.getText("ProvisioningStationDirector.command.stopStation.dlgMessage",
                                        new Object[]{station.getStationDisplayName()});
                                        
          // 12 = OK and Cancel buttons, 4 = OK pressed
          if (BDialog.open(getOwner(), title, message, 12, BDialog.WARNING_ICON, (String) null) == 4)
          {
            // Cancelling the dialog leaves the station untouched. Any failure from the lexicon,
            // the dialog or the stop request is reported through CommandUtil.error.
            station.stopStation( null, taskListener );
          }
      }
      catch(Throwable e)
      {
          CommandUtil.error(this, e);
      }
    }
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

    private BStationProxy               station = null;
    private DaemonSessionTaskListener   taskListener;
    private static Lexicon              lex = Lexicon.make("provisioningNiagara");
}
