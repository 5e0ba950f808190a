package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.BDaemonSession;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BHost;
import javax.baja.nav.BINavNode;
import javax.baja.ui.list.ListModel;

/**
 * DaemonNavListModel lists the daemon sessions of the hosts in the nav tree, each by its remote
 * address, so that a view can switch to another platform.
 */
public class DaemonNavListModel
  extends ListModel
{
  public DaemonNavListModel()
  {
    for (BHost host : BHost.getAllHosts())
      for (BINavNode kid : host.getNavChildren())
        if (kid instanceof BDaemonSession)
        {
          sessions.add((BDaemonSession)kid);
          addItem(((BDaemonSession)kid).getRemoteAddressString());
        }
  }

  /**
   * The session of the row; null for no row.
   */
  public BDaemonSession getSession(int index)
  {
    return index < 0 || index >= sessions.size() ? null : sessions.get(index);
  }

  private final List<BDaemonSession> sessions = new ArrayList<>();
}
