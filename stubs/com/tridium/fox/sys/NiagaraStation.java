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

  /** Adds what the station tells the other side in the hello of its client connection. */
  default void initHello(com.tridium.fox.message.FoxMessage hello) throws Exception {}

  /** The station's address ("ip:host"); null when it has none. */
  default javax.baja.naming.BOrd getAddress() { return null; }

  /** The host of the station's address; null when it has none. */
  default javax.baja.naming.BHost getRemoteHost() { return hostOf(getAddress()); }

  /** The host of a station address ("ip:host"); null for none. */
  static javax.baja.naming.BHost hostOf(javax.baja.naming.BOrd address)
  {
    if (address == null || address.isNull()) return null;
    String s = address.toString();
    return new javax.baja.naming.BIpHost(s.substring(s.indexOf(':') + 1));
  }
}
