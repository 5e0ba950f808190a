// Stand-in for the framework's fox protocol (com.tridium.fox.sys.NiagaraStation): a remote station
// known to this one, by name.
package com.tridium.fox.sys;

public interface NiagaraStation
{
  String getStationName();

  /** Told when the station's client connection (this station to the remote) opens and closes. */
  default void clientOpened() {}
  default void clientClosed() {}

  /** Told when the remote station's connection to this one opens and closes. */
  default void serverOpened() {}
  default void serverClosed() {}
}
