// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a connection another station opened to this one, with its channels.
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
  /** Connected while the other side's connection is joined to it. */
  public boolean isConnected() { return getPeer() != null; }
  public void setPersistent(boolean persistent) { this.persistent = persistent; }

  public BAbsTime getLastLoginTime() { return lastConnectTime; }
  public String getLastLoginUsername() { return lastLoginUsername; }
  public String getLastLoginAddress() { return "localhost"; }


  /** Close the connection from this side. */
  public void forceDisconnect()
  {
    BFoxConnection peer = getPeer();
    setPeer(null);
    if (peer != null) peer.setPeer(null);
  }

  private volatile boolean persistent;
  private volatile String lastLoginUsername = "";

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxServerConnection.class);
}
