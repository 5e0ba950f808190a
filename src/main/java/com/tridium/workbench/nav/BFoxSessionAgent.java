package com.tridium.workbench.nav;

import com.tridium.fox.sys.BFoxSession;

import java.util.Properties;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BFoxSessionAgent extends BSessionAgent
{
  public static final BFoxSessionAgent INSTANCE = new BFoxSessionAgent();

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFoxSessionAgent.class);

  /**
   * @param session the BISession to be pickled
   * @param pickle the BISession will be pickled into this XElem
   */
  @Override
  public void pickle(BISession session, XElem pickle)
  {
    BFoxSession s = (BFoxSession)session;
    // set port of host to pickle
    pickle.addAttr("port", ""+s.getPort());
    // useFoxs is written so unpickle can choose the matching default port.
    pickle.addAttr("useFoxs", s.getUseFoxs() ?  "true" : "false");

    // stationName is optional and omitted when null.
    if (s.getStationName() != null)
    {
    pickle.addAttr("stationName", s.getStationName());
  }
  }

  /**
   * @param host the BHost in which to unpickle the BISession
   * @param pickle the XElem that will be used to unpickle the BISession
   */
  @Override
  public BISession unpickle(BHost host, XElem pickle)
  {
    // This Properties object is never read.
    Properties p = new Properties();
    String stationName = pickle.get("stationName", null);
    boolean useFoxs = pickle.getb("useFoxs", false);
    // A missing port falls back to 4911 for foxs or 1911 for plain fox, e.g. useFoxs true and no
    // port gives 4911.
    int defaultPort = useFoxs?4911:1911;
    int port = pickle.geti("port", defaultPort);
    return BFoxSession.make(stationName, host, port, useFoxs);
  }
}
