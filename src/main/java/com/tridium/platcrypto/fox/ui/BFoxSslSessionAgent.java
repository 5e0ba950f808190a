/*
 * Saves and restores fox sessions as XML attributes. pickle writes the port, a useFoxs flag of
 * "true" and the station name when there is one. unpickle reads these back and makes a BFoxSession
 * bound to the given host.
 */
package com.tridium.platcrypto.fox.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.nav.BFoxSessionAgent;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BFoxSession factory.
 *
 */
public class BFoxSslSessionAgent
  extends BFoxSessionAgent
{
  /**
   * Shared instance of this session factory.
   */
  public static final BFoxSslSessionAgent INSTANCE = new BFoxSslSessionAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSslSessionAgent.class);

  public void pickle(BISession session, XElem pickle)
  {
    BFoxSession s = (BFoxSession)session;
    pickle.addAttr("port", ""+s.getPort());
    pickle.addAttr("useFoxs", "true");
    // The attribute is written only for a non-null name, so unpickle reads a missing name back as
    // null.
    if (s.getStationName()!=null)
      pickle.addAttr("stationName", s.getStationName());
  }

  public BISession unpickle(BHost host, XElem pickle)
  {
    // A pickle with no port attribute comes back with port 4911.
    int port = pickle.geti("port", 4911);
    String stationName = pickle.get("stationName", null);
    boolean useFoxs = pickle.getb("useFoxs", true);

    return BFoxSession.make(stationName, host, port, true);
  }


}
