// Stand-in for the station network's user synchronization (com.tridium.nd.user, a package the tree
// does not hold): the "usersync" fox channel; it takes no requests here.
package com.tridium.nd.user;

import com.tridium.fox.sys.BFoxChannel;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserSyncChannel
  extends BFoxChannel
{
  public BUserSyncChannel() { super("usersync"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserSyncChannel.class);
}
