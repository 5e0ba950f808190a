/*
 * After a confirmation warning, asks the station proxy to reboot its host and then tells the user
 * the reboot was requested. The enable state depends only on the proxy's reboot-enabled flag, not
 * on station status. It is recomputed whenever loadStation is called.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
   * This command allows you to reboot the host for this station
   *
   */
  public class RebootCommand extends AsyncCommand
  {
  /**
   * Constructor
   */
  public RebootCommand(BWidget parent)
  {
      super(parent, lex, "ProvisioningStationDirector.command.reboot");
  }
  /**
   * Load the station
   */
  public void loadStation(BStationProxy value)
  {
      station = value;
      checkEnabled();
  }

  /**
   * The command is enabled if the station host supports reboot
   */
  public void checkEnabled()
  {
      setEnabled(station.getIsRebootEnabled());
  }

  /**
   * Use platform to run reboot of host
   */
  public void doInvokeAsync()
  {
      try
      {
          String title   = lex.getText("ProvisioningStationDirector.command.reboot.dlgTitle");
          String message = lex.getText("ProvisioningStationDirector.command.reboot.dlgMessage");
          // The shell is looked up before the dialog so the follow-up message has a parent. It is
          // used only on the confirmed path.
          BWbShell shell = BWbShell.getWbShell(this.getOwner());

          // 12 = OK and Cancel buttons, 4 = OK pressed
          if(BDialog.open(getOwner(), title, message, 12, BDialog.WARNING_ICON, (String) null) == 4)
          {
              // The notice appears only after rebootHost returns. If rebootHost throws, the catch
              // reports the error and no notice is shown. The notice title uses the station
              // display name, and the message uses the remote host of the underlying Niagara
              // station.
              station.rebootHost();
              BDialog.message(shell,
                          lex.getText("ProvisioningStationDirector.command.reboot.notifyTitle",
                                      new Object[]{station.getStationDisplayName()}),
                          lex.getText("ProvisioningStationDirector.command.reboot.notifyMessage",
                                      new Object[]{station.getNiagaraStation().getRemoteHost()}));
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
  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
