// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the station's fox service,
// holding the connections that other stations opened to it; it listens on no port.
package com.tridium.fox.sys;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxService
  extends BAbstractService
{
  public static final Property serverConnections = newProperty(0, new BServerConnections(), null);
  public BServerConnections getServerConnections() { return (BServerConnections)get(serverConnections); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxService.class);
}
