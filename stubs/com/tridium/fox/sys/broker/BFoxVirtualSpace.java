// Stand-in for the framework's fox protocol (com.tridium.fox.sys.broker.BFoxVirtualSpace): the space of
// a remote station's virtual components, reached through a fox session, under its virtual gateway.
package com.tridium.fox.sys.broker;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.virtual.BVirtualGateway;

public class BFoxVirtualSpace
  extends BVirtualComponentSpace
{
  public BFoxVirtualSpace(BVirtualGateway gateway) { super(new BComponent(), gateway); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxVirtualSpace.class);
}
