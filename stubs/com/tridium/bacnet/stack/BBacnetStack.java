// Stand-in for the BACnet driver's comm stack: its network layer holds the network ports (com.tridium.bacnet.stack).
package com.tridium.bacnet.stack;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;


public class BBacnetStack extends BComponent
{
  public static final Property network = newProperty(0, new com.tridium.bacnet.stack.network.BBacnetNetworkLayer(), null);
  public com.tridium.bacnet.stack.network.BBacnetNetworkLayer getNetwork() { return (com.tridium.bacnet.stack.network.BBacnetNetworkLayer)get(network); }

  /** False while the station's BACnet communication may not initiate requests. */
  public static final Property commInitiationEnabled = newProperty(0, true, null);
  public boolean isCommInitiationEnabled() { return getBoolean(commInitiationEnabled); }

  private com.tridium.bacnet.stack.client.BacnetClient client()
  {
    return ((javax.baja.bacnet.BBacnetNetwork)getParent()).getClient();
  }

  /** Creates an object of the type on the device; the new object's id. */
  public javax.baja.bacnet.datatypes.BBacnetObjectIdentifier createObject(javax.baja.bacnet.datatypes.BBacnetAddress address, int objectType, Object initialValues) throws Exception
  {
    return client().createObject(address, objectType);
  }

  public javax.baja.bacnet.datatypes.BBacnetObjectIdentifier createObject(javax.baja.bacnet.datatypes.BBacnetAddress address, javax.baja.bacnet.datatypes.BBacnetObjectIdentifier id, Object initialValues) throws Exception
  {
    return client().createObject(address, id);
  }

  public void deleteObject(javax.baja.bacnet.datatypes.BBacnetAddress address, javax.baja.bacnet.datatypes.BBacnetObjectIdentifier id) throws Exception
  {
    client().deleteObject(address, id);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetStack.class);
}

