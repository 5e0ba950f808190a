// Stand-in for the BACnet driver's network layer: the ports, and the router table of the networks reached through them (com.tridium.bacnet.stack.network).
package com.tridium.bacnet.stack.network;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetNetworkLayer extends BComponent
{
  public static final Property ipPort = newProperty(0, new BNetworkPort(), null);

  public static final Property enabled = newProperty(0, true, null);
  public boolean isEnabled() { return getBoolean(enabled); }

  public RouterTable getRouterTable() { return routers; }

  /** The port that reaches the network (the local network 0, and every other here, through the IP port). */
  public BNetworkPort getPortByNetwork(int network) { return (BNetworkPort)get(ipPort); }

  /** The networks reached through routers. */
  public static class RouterTable
  {
    /** The network numbers known (all when port is -1). */
    public int[] getDnets(int port) { return dnets.stream().mapToInt(Integer::intValue).toArray(); }
    public void add(int dnet) { dnets.add(dnet); }
    private final java.util.List<Integer> dnets = new java.util.concurrent.CopyOnWriteArrayList<>();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetworkLayer.class);

  private final RouterTable routers = new RouterTable();
}

