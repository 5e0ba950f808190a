// Stand-in for the framework's fox protocol (com.tridium.fox.session): the fox server of the
// station, with its multicast server; it listens on no port.
package com.tridium.fox.session;

public class FoxServer
{
  public MulticastServer getMulticastServer() { return multicast; }

  private final MulticastServer multicast = new MulticastServer();
}
