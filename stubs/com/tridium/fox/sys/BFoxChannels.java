// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the channels of a fox connection.
package com.tridium.fox.sys;

import com.tridium.fox.sys.file.BFileChannel;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxChannels extends BFoxChannelRegistry
{
  public abstract BFileChannel getFileChannel();

  /** The user channel of the connection (made on first use). */
  public com.tridium.fox.sys.user.BUserChannel getUserChannel() { return (com.tridium.fox.sys.user.BUserChannel)get("user", com.tridium.fox.sys.user.BUserChannel.TYPE); }

  /** The channels of a connection, as children by name. */
  public static class Folder extends BFoxChannels
  {
    public BFileChannel getFileChannel() { return (BFileChannel)get("file", BFileChannel.TYPE); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Folder.class);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannels.class);
}
