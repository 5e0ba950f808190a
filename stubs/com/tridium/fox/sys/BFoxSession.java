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

  public BHost getHost() { return host; }
  /** The station's service of the type (the stand-in session's station runs in this process). */
  public javax.baja.sys.BComponent getService(javax.baja.sys.Type type) { return javax.baja.sys.Sys.getStation() == null ? null : (javax.baja.sys.BComponent)javax.baja.sys.Sys.getService(type); }
  public String getStationName() { return getName(); }
  public BFoxClientConnection getConnection() { return connection; }

  /** A session to the station at the host and port (not opened: there is no network here). */
  public static BFoxSession make(Object parent, BHost host, int port, boolean useFoxs)
  {
    BFoxSession s = new BFoxSession();
    s.connection.setPort(port);
    s.connection.setUseFoxs(useFoxs);
    s.host = host;
    return s;
  }

  public javax.baja.security.BICredentials getCredentials() { return credentials; }
  public void setCredentials(javax.baja.security.BICredentials c) { credentials = c; }

  public boolean isEngaged(String interest) { return connection.isEngaged(new BFoxClientConnection.StringInterest(interest)); }
  public void engageNoRetry(String interest) { connection.engageNoRetry(new BFoxClientConnection.StringInterest(interest)); }
  public void disengage(String interest) { connection.disengage(new BFoxClientConnection.StringInterest(interest)); }

  public static void engageNoRetry(BFoxSession s, String interest, long failFastPeriod)
  {
    s.connection.engageNoRetry(new BFoxClientConnection.StringInterest(interest), failFastPeriod);
  }

  public static void engageRetry(BFoxSession s, String interest)
  {
    s.connection.engageRetry(new BFoxClientConnection.StringInterest(interest));
  }

  private final BFoxClientConnection connection = new BFoxClientConnection();
  private BHost host;
  private javax.baja.security.BICredentials credentials;
  public boolean isConnected() { return false; }
  public void disconnect() {}
}
