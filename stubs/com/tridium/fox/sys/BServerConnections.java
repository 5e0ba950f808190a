// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the folder of the fox service's
// server connections.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerConnections
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerConnections.class);
}
