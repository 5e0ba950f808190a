// Stand-in for the edge controller's ace network module (com.tridium.aceEdge): the station's one
// network of the local control-application runtime, reached over the platform's IPC service; its
// kit registry is the station's ace catalog file (file:^ace/catalog.json).
package com.tridium.aceEdge;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.ace.BAceIpcNetwork;
import com.tridium.ace.kit.ACE;
import com.tridium.ace.kit.KitRegistry;

public class BAceEdgeNetwork extends BAceIpcNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceEdgeNetwork.class);

  public KitRegistry getNetworkKitRegistry()
  {
    return ACE.getDefaultRegistryCatalog();
  }
}
