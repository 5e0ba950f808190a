package com.tridium.workbench.nav;

import javax.baja.naming.BISession;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

/**
 * BSessionMenuAgent builds the nav tree's popup menu of a session: disconnect it
 * (after the user confirms). Subclasses add the commands of their kind of session.
 */
public class BSessionMenuAgent
  extends BNavMenuAgent
{
  public static final BSessionMenuAgent INSTANCE = new BSessionMenuAgent();

  /** The lexicon of the session menus' commands. */
  protected static final javax.baja.util.Lexicon lex = javax.baja.util.Lexicon.make("workbench");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionMenuAgent.class);

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    BMenu menu = new BMenu();
    menu.add(null, new Disconnect(owner, (BISession)target));
    return menu;
  }

  /**
   * Ask the user to confirm disconnecting or closing the items: the message of the
   * action key lists them under the message of the kind key. True if confirmed.
   */
  public static boolean confirmDisconnect(BWidget owner, String title, String kindKey, String actionKey, Object[] items)
  {
    StringBuilder msg = new StringBuilder(BHostMenuAgent.lex.get(actionKey, actionKey)).append('\n');
    msg.append(BHostMenuAgent.lex.get(kindKey, kindKey)).append(':');
    for (Object item : items) msg.append("\n  ").append(item);
    return BDialog.confirm(owner, title, msg.toString()) == BDialog.YES;
  }

  /** Disconnect the session (enabled while it is connected). */
  public static class Disconnect
    extends Command
  {
    public Disconnect(BWidget owner, BISession session)
    {
      super(owner, BHostMenuAgent.module, "disconnect");
      this.session = session;
      setEnabled(session.isConnected());
    }

    public CommandArtifact doInvoke()
    {
      if (confirmDisconnect(getOwner(), getLabel(), "confirm.session", "confirm.disconnect", new Object[] { session }))
        session.disconnect();
      return null;
    }

    private final BISession session;
  }
}
