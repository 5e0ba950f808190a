// Stand-in for the framework's firewall settings (javax.baja.firewall): a server port of a service,
// the port it binds and the port it is reached on from outside.
package javax.baja.firewall;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerPort
  extends BStruct
{
  public BServerPort() {}
  public BServerPort(int port) { setInt(this.port, port, null); }
  public BServerPort(int port, com.tridium.nre.firewall.IpProtocol protocol) { this(port); this.protocol = protocol; }

  /** The transport the port is opened for. */
  public com.tridium.nre.firewall.IpProtocol getProtocol() { return protocol; }
  private com.tridium.nre.firewall.IpProtocol protocol = com.tridium.nre.firewall.IpProtocol.TCP;

  public static final Property port = newProperty(0, 0, null);

  public int getBindingPort() { return getInt(port); }
  public int getPublicServerPort() { return getInt(port); }
  public void setPublicServerPort(int v) { setInt(port, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);
}
