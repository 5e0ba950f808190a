// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the channels of a fox connection.
package com.tridium.fox.sys;

import com.tridium.fox.sys.file.BFileChannel;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxChannels extends BComponent
{
  public abstract BFileChannel getFileChannel();

  /** The channel of the name; made from the registry's prototype (else the type) on first use. */
  public synchronized BFoxChannel get(String name, Type type)
  {
    BValue kid = get(name);
    if (kid instanceof BFoxChannel) return (BFoxChannel)kid;
    BValue proto = BFoxChannelRegistry.getPrototype().get(name);
    BFoxChannel channel = (BFoxChannel)(proto != null ? proto.newCopy() : type.getInstance());
    add(name, channel);
    return channel;
  }

  /** The channels of a connection, as children by name. */
  public static class Folder extends BFoxChannels
  {
    public BFileChannel getFileChannel() { BValue v = get("file"); return v instanceof BFileChannel ? (BFileChannel)v : null; }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Folder.class);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannels.class);
}
