/*
 * Kills a station through its proxy after the user confirms a warning dialog, and is enabled while
 * the proxy reports running, starting or stopping. The owner supplies a DaemonSessionTaskListener
 * at construction. loadStation supplies the station and recomputes the enable state. checkEnabled
 * and doInvokeAsync both read the station, so loadStation must come first. The kill request goes
 * to the proxy with a null first argument and the stored listener, inside a busy cursor.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.Lexicon;

/**
 * This command kills the station
 *
 */
public class KillCommand extends AsyncCommand
{


    public KillCommand(BWidget parent,  DaemonSessionTaskListener listener)
    {
        super(parent, lex, "ProvisioningStationDirector.command.killStation");
        setEnabled(false);
        taskListener = listener;
    }

    public void loadStation(BStationProxy station)
    {
        this.station = station;
        checkEnabled();
    }

    /**
     * Enable if the station is running, starting or stopping.
     */
    public void checkEnabled()
    {
        setEnabled( (station.getStationStatus() == BStationStatus.running) ||
                    (station.getStationStatus() == BStationStatus.starting) ||
                    (station.getStationStatus() == BStationStatus.stopping) );
    }


    /**
     * Open up a confirmation dialog.  If user wants to continue,
     * kill this station.  Busy cursor.
     */
    public void doInvokeAsync()
    {
      try
      {
          // The title and the message each take the station display name as their single format
          // argument.
          String title   = lex.getText("ProvisioningStationDirector.command.killStation.dlgTitle",
                                        new Object[]{station.getStationDisplayName()});
          String message = lex.getText("ProvisioningStationDirector.command.killStation.dlgMessage",
                                        new Object[]{station.getStationDisplayName()});

          // 12 = OK and Cancel buttons, 4 = OK pressed
          if (BDialog.open(getOwner(), title, message, 12, BDialog.WARNING_ICON, (String) null) == 4)
          {
            BWidgetShell shell = (BWidgetShell)getOwner().getShell();
            // The inner finally restores the cursor if killStation throws. The outer catch then
            // reports that failure, or any lexicon or dialog failure, through CommandUtil.error.
            try
            {
                if(shell != null)shell.enterBusy();
                station.killStation( null, taskListener );
            }
            finally
            {
              if (shell != null)shell.exitBusy();

            }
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

    private BStationProxy               station;
    /**
     * Handed unchanged to every killStation call made by this command.
     */
    private DaemonSessionTaskListener   taskListener;
    private static Lexicon              lex = Lexicon.make("provisioningNiagara");
}
