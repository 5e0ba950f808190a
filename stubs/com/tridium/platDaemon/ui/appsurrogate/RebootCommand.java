// Stand-in for the platform tools' reboot command (com.tridium.platDaemon.ui.appsurrogate.RebootCommand,
// a module part not in this tree): asks, then sends the daemon of the view's session a reboot
// request; enabled when the user has full access to the host.
package com.tridium.platDaemon.ui.appsurrogate;

import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;

public class RebootCommand extends Command
{
  public RebootCommand(BDaemonSessionView view)
  {
    super(view, Lexicon.make("platDaemon"), "PlatformAdministration.command.reboot");
    this.view = view;
  }

  /** Enabled when the view has a session whose user has full access. */
  public void checkEnabled()
  {
    BDaemonSession s = view.getDaemonSession();
    setEnabled(s != null && s.getHostProperties().hasFullAccess());
  }

  public CommandArtifact doInvoke() throws Exception
  {
    if (BDialog.confirm(view, getLabel(), Lexicon.make("platDaemon").getText("PlatformAdministration.command.reboot.confirm", "Reboot the host?")) == BDialog.YES)
      doReboot();
    return null;
  }

  /** Sends the reboot request; the session is closed, the host goes down. */
  public void doReboot() throws Exception
  {
    BDaemonSession s = view.getDaemonSession();
    s.sendRebootRequest();
    s.disconnect();
  }

  private final BDaemonSessionView view;
}
