package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * This command restarts the station
 *
 */
public class RestartCommand extends AsyncCommand
{


  /**
   * The output pane argument is accepted but not kept.
   */
  public RestartCommand(BWidget parent, BStationProxyOutputPane outputPanex)
  {
      super(parent, lex, "ProvisioningStationDirector.command.restartStation");
      setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
      this.station = station;
      checkEnabled();
  }

  /**
   * Enable if restart is supported, the station is running
   * and it is accepting messages.
   */
  public void checkEnabled()
  {
      // All three must hold: restart support, running status, and accepting messages.
      setEnabled((station.getIsRestartEnabled()) && (station.getStationStatus() == BStationStatus.running) && (station.getIsAcceptingMessages() ));
  }

  /**
   * Open up a confirmation dialog.  If user wants to continue,
   * restart the station.
   */
  public void doInvokeAsync()
  {
      try
      {
          String title   = lex.getText("ProvisioningStationDirector.command.restartStation.dlgTitle",
                                        new Object[]{station.getStationDisplayName()});
          String message = lex.getText("ProvisioningStationDirector.command.restartStation.dlgMessage",
                                        new Object[]{station.getStationDisplayName()});

          // 12 = OK and Cancel buttons, 4 = OK pressed
          if (BDialog.open(getOwner(), title, message, 12, BDialog.WARNING_ICON, (String) null) == 4)
          {
            // Unlike stop and kill, there is no busy cursor and no task listener.
            station.restartStation();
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

  private BStationProxy station;
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
