package com.tridium.bacnetAws;

import com.tridium.bacnetOws.BBacnetOwsDeviceFolder;

import javax.baja.agent.AgentList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetAwsDeviceFolder
 */
public class BBacnetAwsDeviceFolder
    extends BBacnetOwsDeviceFolder
{

  ////////////////////////////////////////////////////////////////
  // Component
  ////////////////////////////////////////////////////////////////

  /**
   * Returns device folder's type
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBacnetAwsDeviceFolder.class);

  /**
   * Returns true if the given parent component is legal for device folders
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Folders nest only under the Aws network or another Aws folder, matching the parents allowed
    // for Aws devices.
    return (parent instanceof BBacnetAwsNetwork || // devices
        parent instanceof BBacnetAwsDeviceFolder);      // device subfolders
  }
  
  /**
   * The cast assumes getNetwork() returns a BBacnetAwsNetwork, which isParentLegal ensures for
   * folders placed in that tree.
   */
  public final BBacnetAwsNetwork awsNetwork() { return (BBacnetAwsNetwork) getNetwork(); }

  /**
   * Get agents, without the BACnet and BacnetOws device managers.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    // Starts from the inherited agent list, then drops the generic BACnet and Ows managers so that
    // only Aws-specific views remain.
    AgentList x = super.getAgents(cx);
    x.remove("bacnet:BacnetDeviceManager");
    x.remove("bacnetOws:BacnetOwsDeviceManager");
    x.remove("bacnetOws:BacnetOwsDeviceUxManager"); 
    return x;
  }

  /**
   * To String.
   */
  public String toString(Context cx) { return "BBacnetAwsDeviceFolder:" + getName(); }

}
