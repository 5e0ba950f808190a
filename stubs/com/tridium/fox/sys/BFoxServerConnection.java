// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a connection another station opened
// to this one (a session the fox service accepted), with its channels.
package com.tridium.fox.sys;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxServerConnection
  extends BFoxConnection
{
  public static final Property channels = newProperty(0, new BFoxChannels.Folder(), null);
  public BFoxChannels getChannels() { return (BFoxChannels)get(channels); }

  /** A persistent connection belongs to a station proxy and stays in place when closed. */
  public boolean isPersistent() { return persistent; }
  /** Connected while a session is open on it. */
  public boolean isConnected() { return getWire() != null && getWire().isOpen(); }
  public void setPersistent(boolean persistent) { this.persistent = persistent; }

  /** Who last logged in over the connection, from where and with what application. */
  public static final javax.baja.sys.Property lastLoginUsername = newProperty(javax.baja.sys.Flags.READONLY | javax.baja.sys.Flags.TRANSIENT, "", null);
  public static final javax.baja.sys.Property lastLoginAddress = newProperty(javax.baja.sys.Flags.READONLY | javax.baja.sys.Flags.TRANSIENT, "", null);
  public static final javax.baja.sys.Property lastLoginApp = newProperty(javax.baja.sys.Flags.READONLY | javax.baja.sys.Flags.TRANSIENT, "", null);
  public BAbsTime getLastLoginTime() { return getLastConnectTime(); }
  public String getLastLoginUsername() { return getString(lastLoginUsername); }
  public String getLastLoginAddress() { return getString(lastLoginAddress); }
  public String getLastLoginApp() { return getString(lastLoginApp); }


  /** Close the connection from this side. */
  public void forceDisconnect() { disconnect(); }

  /** The service's listeners are told when the session ends. */
  protected void closed(com.tridium.fox.session.FoxWire w, Throwable cause)
  {
    if (getWire() != w) return;
    super.closed(w, cause);
    for (javax.baja.sys.BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BFoxService) { ((BFoxService)c).closed(this, cause); return; }
  }

  void login(String username, String address, String app)
  {
    setString(lastLoginUsername, username, null);
    setString(lastLoginAddress, address, null);
    setString(lastLoginApp, app, null);
  }

  private volatile boolean persistent;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxServerConnection.class);
}
