// Stand-in for the developer driver toolkit's IP address (com.tridium.ndriver.datatypes): a host and
// a UDP/TCP port. The host "local" names this machine (the loopback address).
package com.tridium.ndriver.datatypes;

import java.net.InetAddress;

import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIpAddress extends BAddress
{
  public static final Property host = newProperty(0, "local", null);
  public String getHost() { return getString(host); }
  public void setHost(String v) { setString(host, v, null); }

  public static final Property port = newProperty(0, 0, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public BIpAddress() {}

  public BIpAddress(String host, int port)
  {
    setHost(host);
    setPort(port);
  }

  public BIpAddress(InetAddress address, int port)
  {
    this(address == null ? "local" : address.getHostAddress(), port);
  }

  /** The host's address; "local" (or an empty host) is the loopback address. */
  public InetAddress getInetAddress()
  {
    String h = getHost();
    if (h == null || h.isEmpty() || h.equals("local")) return InetAddress.getLoopbackAddress();
    try
    {
      return InetAddress.getByName(h);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String toString(Context cx) { return getHost() + ":" + getPort(); }

  public boolean equals(Object o)
  {
    return o instanceof BIpAddress && String.valueOf(getInetAddress()).equals(String.valueOf(((BIpAddress)o).getInetAddress()))
      && getPort() == ((BIpAddress)o).getPort();
  }

  public int hashCode() { return String.valueOf(getInetAddress()).hashCode() * 31 + getPort(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpAddress.class);
}
