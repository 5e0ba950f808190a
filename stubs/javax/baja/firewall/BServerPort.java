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

  public static final Property port = newProperty(0, 0, null);

  public int getBindingPort() { return getInt(port); }
  public int getPublicServerPort() { return getInt(port); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);
}
