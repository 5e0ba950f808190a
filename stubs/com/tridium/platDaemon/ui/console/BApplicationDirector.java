// Stand-in for the platform tools' application director (com.tridium.platDaemon.ui.console): the
// view on a daemon session that lists its applications (stations) to start, stop and follow; here
// a list of them, one of which can be selected.
package com.tridium.platDaemon.ui.console;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.list.BList;

public class BApplicationDirector extends BDaemonSessionView
{
  public BApplicationDirector() { setContent(list); }

  protected void doLoadSession(BDaemonSession session, Context cx)
  {
    apps = getAppSurrogates();
    list.removeAllItems();
    for (BAppSurrogate a : apps) list.addItem(a.getAppName() + " (" + a.getAppStatus() + ")");
  }

  /** The application selected in the list, or null. */
  public BAppSurrogate getSelectedAppSurrogate()
  {
    int i = list.getSelectedIndex();
    return i < 0 || i >= apps.length ? null : apps[i];
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BApplicationDirector.class);

  private final BList list = new BList();
  private BAppSurrogate[] apps = new BAppSurrogate[0];
}
