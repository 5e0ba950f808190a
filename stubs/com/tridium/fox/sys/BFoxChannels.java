// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the channels of a fox connection.
package com.tridium.fox.sys;

import com.tridium.fox.sys.file.BFileChannel;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxChannels extends BComponent
{
  public abstract BFileChannel getFileChannel();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannels.class);
}
