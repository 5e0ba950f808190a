/*
 * Builds the context menu for platform daemon sessions in the Workbench navigation. doMakeMenu
 * starts from the base session menu and appends a session-info command, a separator and an item
 * that opens the certificate wizard. The wizard item's enabled state is decided once, when the
 * menu is made.
 */
package com.tridium.platcrypto.ui;

import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.workbench.commands.SessionInfoCommand;
import com.tridium.workbench.nav.BSessionMenuAgent;

import javax.baja.naming.BISession;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.wizard.BWizard;

public class BCertificateWizardTool
  extends BSessionMenuAgent
{
  public static final BCertificateWizardTool INSTANCE = new BCertificateWizardTool();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateWizardTool.class);

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    // The target is cast to both BISession and BDaemonSession, so this agent works only on daemon
    // sessions; any other target throws ClassCastException.
    BISession session = (BISession)target;
    Command info = new SessionInfoCommand(owner, target);
    BMenu menu = super.doMakeMenu(owner, target, cx);

    menu.add(null, info);
    menu.add(null, new BSeparator());
    menu.add(null, new BActionMenuItem(new WizardCommand(owner, (BDaemonSession)target)), null);
    // Session info is disabled for a disconnected session.
    if (!session.isConnected()) info.setEnabled(false);

    return menu;
  }

  private class WizardCommand
    extends Command
  {
    public WizardCommand(BWidget pOwner, BDaemonSession pSession)
    {
      super(pOwner, lex, "CertWizard.openWizard");
      session = pSession;

      try
      {
        // The wizard is enabled only for a connected session with at least full access, with
        // getNiagaraR2Enabled false and not using the local home. Any exception while reading host
        // properties disables it.
        setEnabled(session.isConnected() &&
                   session.getHostProperties().getAccessLevel().atLeast(BDaemonAccessLevel.full) &&
                   !session.getHostProperties().getNiagaraR2Enabled() &&
                   !session.usesLocalNiagaraHome());
      }
      catch (Exception e) { setEnabled(false); }
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Opens the wizard over a CertificateWizardModel for this session. Any Throwable is
        // reported through CommandUtil rather than propagated.
        BWizard.open(getOwner(), new CertificateWizardModel(session));
      }
      catch (Throwable t) { CommandUtil.error(this, t); }
      return null;
    }

    private BDaemonSession session;
  }
}
