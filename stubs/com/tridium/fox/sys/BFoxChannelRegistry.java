// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the prototypes of the channels
// that every fox connection offers, by channel name.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxChannelRegistry
  extends BComponent
{
  /** The prototypes; the fox module's own data and station channels are always there. */
  public static synchronized BFoxChannelRegistry getPrototype()
  {
    if (PROTOTYPE.get("data") == null) PROTOTYPE.add("data", new com.tridium.fox.sys.data.BDataChannel());
    if (PROTOTYPE.get("station") == null) PROTOTYPE.add("station", new com.tridium.fox.sys.broker.BBrokerChannel());
    return PROTOTYPE;
  }

  /** The channel of the name; made from the registry's prototype (else the type) on first use. */
  public synchronized BFoxChannel get(String name, Type type)
  {
    javax.baja.sys.BValue kid = get(name);
    if (kid instanceof BFoxChannel) return (BFoxChannel)kid;
    javax.baja.sys.BValue proto = this == PROTOTYPE ? null : getPrototype().get(name);
    BFoxChannel channel = (BFoxChannel)(proto != null ? proto.newCopy() : type.getInstance());
    add(name, channel);
    return channel;
  }

  private static final BFoxChannelRegistry PROTOTYPE = new BFoxChannelRegistry();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannelRegistry.class);
}
