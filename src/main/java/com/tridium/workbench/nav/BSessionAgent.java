package com.tridium.workbench.nav;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BSessionAgent is the agent on a session type that saves a session of that type into the XML of
 * the workbench's host list (pickle) and makes it again from that XML (unpickle).
 */
public abstract class BSessionAgent
  extends BObject
{
  /**
   * Writes what is needed to make the session again into the pickle node.
   */
  public abstract void pickle(BISession session, XElem pickle);

  /**
   * Makes the session to the host from the pickle node.
   */
  public abstract BISession unpickle(BHost host, XElem pickle);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionAgent.class);
}
