package com.tridium.workbench.shell;

import java.awt.Rectangle;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BNiagaraWbShell is the desktop workbench shell: a tabbed pane of
 * views (with the profile's side bar and locator bar), the shell
 * commands, and the history of the ords shown.
 */
public class BNiagaraWbShell
  extends BWbShell
{
  public BNiagaraWbShell() { this(null); }

  /**
   * Make the shell for the profile type (null for the default profile).
   */
  public BNiagaraWbShell(Type profileType)
  {
    setProfile(makeProfile(profileType));
    commands = new WbCommands(this);
    pane = new BWbPane(this);
    setContent(pane);
  }

  BWbProfile makeProfile(Type type)
  {
    if (type == null) return new BWbProfile(this);
    try
    {
      return (BWbProfile)type.getTypeClass().getConstructor(BWbShell.class).newInstance(this);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("Cannot make profile " + type, e);
    }
  }

////////////////////////////////////////////////////////////////
// BWbShell
////////////////////////////////////////////////////////////////

  /** The selected tab. */
  public BViewTab tab() { return pane.views.tab(); }

  @Override
  public BWbView getActiveView() { BViewTab t = tab(); return t == null ? null : t.view; }

  @Override
  public BOrd getActiveOrd() { BViewTab t = tab(); return t == null ? null : t.ord; }

  @Override
  public OrdTarget getActiveOrdTarget() { BViewTab t = tab(); return t == null ? null : t.target; }

  /** Show the ord in the selected tab and remember the one it showed. */
  @Override
  public void hyperlink(HyperlinkInfo info)
  {
    if (info instanceof NHyperlinkInfo && ((NHyperlinkInfo)info).getUseCredentials()) handCredentials((NHyperlinkInfo)info);
    BViewTab t = tab();
    if (t.ord != null) history.push(t.ord);
    t.hyperlink(info.getOrd());
    pane.update(t);
  }

  /** Give the session that the ord opens the credentials entered for it. */
  private void handCredentials(NHyperlinkInfo info)
  {
    try
    {
      javax.baja.sys.BObject session = info.getOrd().resolve(getSessionBase()).get();
      if (session instanceof javax.baja.security.AuthenticationRealm && info.getCredentials() != null)
        ((javax.baja.security.AuthenticationRealm)session).setCredentials(info.getCredentials());
    }
    catch (Exception e) { /* the tab shows why the ord does not resolve */ }
  }

  /** Show the ord shown before the current one. */
  public void back()
  {
    if (history.isEmpty()) return;
    BViewTab t = tab();
    t.hyperlink(history.pop());
    pane.update(t);
  }

  /** The base ords are resolved against: the station of this process. */
  BObject getSessionBase() { return Sys.getStation(); }

  /** The shell's console, shown. */
  public synchronized com.tridium.workbench.console.BConsole openConsole()
  {
    if (console == null) console = new com.tridium.workbench.console.BConsole();
    commands.console.setSelected(true);
    return console;
  }
  private com.tridium.workbench.console.BConsole console;

  @Override
  public Command getSaveCommand() { return commands.save; }

  @Override
  public Command getRefreshCommand() { return commands.refresh; }

  @Override
  public Command getBackCommand() { return commands.back; }

  /** Log off: every tab goes back to a blank state. */
  public void autoLogoff()
  {
    for (BViewTab t : pane.views.getTabs())
    {
      if (t.view != null) t.view.deactivated();
      t.ord = null;
      t.target = null;
      t.view = null;
      t.setContent(null);
    }
  }

  public Rectangle getFrameBounds()
  {
    return new Rectangle((int)getX(), (int)getY(), (int)getWidth(), (int)getHeight());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbShell.class);

  public final WbCommands commands;
  public final BWbPane pane;
  final java.util.ArrayDeque<BOrd> history = new java.util.ArrayDeque<>();
}
