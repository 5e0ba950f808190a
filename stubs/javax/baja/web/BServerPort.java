// Stand-in for the station's web framework (javax.baja.web): a server port setting of the web service;
// the server binds the port it publishes.
package javax.baja.web;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerPort
  extends BStruct
{
  public BServerPort() {}

  public BServerPort(int port) { setInt(publicServerPort, port, null); }

  public static final Property publicServerPort = newProperty(0, 80, null);
  public int getPublicServerPort() { return getInt(publicServerPort); }
  public void setPublicServerPort(int v) { setInt(publicServerPort, v, null); }

  public static final Property bindToLoopback = newProperty(0, false, null);
  public boolean getBindToLoopback() { return getBoolean(bindToLoopback); }

  public int getBindingPort() { return getPublicServerPort(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);
}
