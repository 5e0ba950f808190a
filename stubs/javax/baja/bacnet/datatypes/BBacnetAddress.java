// Stand-in for the BACnet driver's device address: in this stand-in an IP host and UDP port (the host "local" is this machine) (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.net.InetAddress;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetAddress extends BStruct
{
  public static final Property host = newProperty(0, "local", null);
  public String getHost() { return getString(host); }
  public void setHost(String v) { setString(host, v, null); }

  public static final Property port = newProperty(0, 47808, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  /** The network number (0 the local network). */
  public static final Property networkNumber = newProperty(0, 0, null);
  public int getNetworkNumber() { return getInt(networkNumber); }
  public void setNetworkNumber(int v) { setInt(networkNumber, v, null); }

  /** The kind of MAC address: 0 none, 1 Ethernet, 2 IP, 3 MS/TP. */
  public static final Property addressType = newProperty(0, 2, null);
  public int getAddressType() { return getInt(addressType); }
  public void setAddressType(int v) { setInt(addressType, v, null); }

  /** The MAC address: for IP the 4 address bytes and the 2 port bytes. */
  public BBacnetOctetString getMacAddress()
  {
    byte[] ip;
    try { ip = getInetAddress().getAddress(); } catch (Exception e) { ip = new byte[4]; }
    byte[] mac = java.util.Arrays.copyOf(ip, ip.length + 2);
    mac[ip.length] = (byte)(getPort() >> 8);
    mac[ip.length + 1] = (byte)getPort();
    return BBacnetOctetString.make(mac);
  }

  /** Sets the MAC address: for IP the host and port it holds. */
  public void setMac(byte[] mac, javax.baja.sys.Context cx)
  {
    if (getAddressType() == 2 && mac.length == 6)
    {
      setString(host, (mac[0] & 0xff) + "." + (mac[1] & 0xff) + "." + (mac[2] & 0xff) + "." + (mac[3] & 0xff), cx);
      setInt(port, ((mac[4] & 0xff) << 8) | (mac[5] & 0xff), cx);
    }
  }

  /** A MAC address from its text ("a.b.c.d:port" for IP, hex bytes for the others; at most max bytes of hex). */
  public static byte[] stringToBytes(int macType, int max, String s)
  {
    s = s.trim();
    if (macType == 2 && s.contains("."))
    {
      String[] hp = s.split(":");
      String[] d = hp[0].split("\\.");
      int p = hp.length > 1 ? Integer.parseInt(hp[1]) : 47808;
      return new byte[] { (byte)Integer.parseInt(d[0]), (byte)Integer.parseInt(d[1]), (byte)Integer.parseInt(d[2]), (byte)Integer.parseInt(d[3]), (byte)(p >> 8), (byte)p };
    }
    if (s.equals("null")) return new byte[0];
    String hex = s.replaceAll("[^0-9a-fA-F]", "");
    byte[] b = new byte[Math.min(hex.length() / 2, Math.max(max, hex.length() / 2))];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** A MAC address as text: "a.b.c.d:port" for IP, hex bytes for the others. */
  public static String bytesToString(int macType, byte[] mac)
  {
    if (macType == 2 && mac.length == 6)
      return (mac[0] & 0xff) + "." + (mac[1] & 0xff) + "." + (mac[2] & 0xff) + "." + (mac[3] & 0xff) + ":" + (((mac[4] & 0xff) << 8) | (mac[5] & 0xff));
    StringBuilder s = new StringBuilder();
    for (byte b : mac) s.append(String.format("%02X", b & 0xff));
    return s.toString();
  }

  public BBacnetAddress() {}
  public BBacnetAddress(String host, int port) { setHost(host); setPort(port); }

  public static final BBacnetAddress DEFAULT = new BBacnetAddress();

  public InetAddress getInetAddress() throws java.net.UnknownHostException
  {
    String h = getHost();
    return h.isEmpty() || h.equals("local") ? InetAddress.getLoopbackAddress() : InetAddress.getByName(h);
  }

  public String toString(Context cx) { return getHost() + ":" + getPort(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAddress.class);
}

