/*
 * Saves and restores secure daemon sessions. pickle stores only the session's port as an
 * attribute, and unpickle turns it back into the cached session for the host through
 * BDaemonSecureSession.make, using port 5011 when the attribute is absent.
 */
package com.tridium.platcrypto.daemon.wb;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.workbench.nav.BSessionAgent;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BDaemonSecureSessionAgent
    extends BSessionAgent
{
  /**
   * Returns {@code 'baja:Type'} value describing this object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureSessionAgent.class);


  public static final BDaemonSecureSessionAgent INSTANCE = new BDaemonSecureSessionAgent();


  public void pickle(BISession session, XElem pickle)
  {
    // The cast accepts any daemon session, since only the port is read.
    BDaemonSession s = (BDaemonSession)session;
    pickle.addAttr("port", ""+s.getPort());
  }

  public BISession unpickle(BHost host, XElem pickle)
  {
    int port = pickle.geti("port", BDaemonSecureScheme.DEFAULT_PORT);
    return BDaemonSecureSession.make(host, port);
  }



}
