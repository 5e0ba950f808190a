/*
 * Device folder for the BACnet OWS network. It may only sit under a BBacnetOwsNetwork or under
 * another folder of its own type. owsNetwork casts the folder's network to the OWS network type.
 * The agent list is the base folder's list without the two BACnet device manager agents.
 */
package com.tridium.bacnetOws;

import javax.baja.agent.AgentList;
import javax.baja.bacnet.BBacnetDeviceFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Device Folder for the BACnet OWS Network.
 * <p>
 * See BBacnetOwsNetwork documentation.
 *
 */
public class BBacnetOwsDeviceFolder extends BBacnetDeviceFolder
{
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BBacnetOwsNetwork
      || parent instanceof BBacnetOwsDeviceFolder;
  }

  public final BBacnetOwsNetwork owsNetwork()
  {
    return (BBacnetOwsNetwork)getNetwork();
  }

  /**
   * Removes the BACnet Device Manager agents from this folder's
   * agent list.
   */
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // Agents are removed by their type spec, so every other agent the base class lists is kept.
    agents.remove( "bacnet:BacnetDeviceManager"   );
    agents.remove( "bacnet:BacnetDeviceUxManager" );
    return agents;
  }

  public String toString(Context cx)
  {
    return "BBacnetOwsDeviceFolder:" + getName();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BBacnetOwsDeviceFolder.class);

}
