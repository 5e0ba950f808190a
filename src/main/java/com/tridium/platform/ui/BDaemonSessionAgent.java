/*
 * Stores a daemon session in an XML element as just its port and rebuilds it from a host plus that
 * port.
 */
package com.tridium.platform.ui;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.workbench.nav.BSessionAgent;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * The BDaemonSessionAgent handles pickling daemon 
 * sessions to/from xml nodes.
 *
 */
public class BDaemonSessionAgent
   extends BSessionAgent
{

   public static final BDaemonSessionAgent INSTANCE = new BDaemonSessionAgent();


   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BDaemonSessionAgent.class);
         
   public void pickle(BISession session, XElem pickle)
   {
      BDaemonSession s = (BDaemonSession)session;
      // The port is written as a decimal string attribute, which unpickle reads back with geti.
      pickle.addAttr("port", ""+s.getPort());
   }
   
   public BISession unpickle(BHost host, XElem pickle)
   {
      // An element without a port attribute yields 3011, the same default port the daemon
      // connection handler uses.
      int port = pickle.geti("port", 3011);
      return BDaemonSession.make(host, port);
   }

}
