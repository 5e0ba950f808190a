// Stand-in for the framework's fox client session (com.tridium.fox.sys.BFoxSession): the workbench's
// connection to a station; no network sessions are opened here, so list() is empty.
package com.tridium.fox.sys;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxSession extends BComponent implements BISession
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

  /** The open fox sessions of this process. */
  public static BFoxSession[] list() { return new BFoxSession[0]; }

  public BHost getHost() { return null; }
  public String getStationName() { return getName(); }
  public BFoxConnection getConnection() { return null; }
  public boolean isConnected() { return false; }
  public void disconnect() {}
}
