package com.tridium.ccn.point;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;

import javax.baja.agent.AgentList;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnPointDeviceExt.
 */
public class BCcnPointDeviceExt extends BPointDeviceExt
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the {@code Type}. */
  @Override
	public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnPointDeviceExt.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
  
  ////////////////////////////////////////////////////////////////////////////
  // Objects-related Accessors
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the CcnNetwork object.
   */
  public final BCcnNetwork getCcnNetwork()
  {
    // The cast assumes this extension sits under a CCN network.
    return (BCcnNetwork)getNetwork();
  }

  /**
   * Returns the CcnDevice object.
   */
  public final BCcnDevice getCcnDevice()
  {
    // The cast assumes this extension sits under a CCN device.
    return (BCcnDevice)getDevice();
  }

///////////////////////////////////////////////////////////////////////
// Agents-related Methods
///////////////////////////////////////////////////////////////////////

  /**
   * Return the device type.
   */
	@Override
	public Type getDeviceType()
	{
    return BCcnDevice.TYPE;
  }

  /**
   * Return the point folder type.
   */
  public Type getPointFolderType()
  {
    return BCcnPointFolder.TYPE;
  }

  /**
   * Return the proxy point ext. type.
   */
	@Override
	public Type getProxyExtType()
	{
		// New proxy points get the CCN proxy extension type.
		return BCcnProxyExt.TYPE;
	}

  	//Remove the point manager agent from the agent list
	 @Override
	public AgentList getAgents(Context cx)
	{
		// Looks up the point manager agent by its type name so it can be removed.
		TypeInfo					pointManager	= Sys.getRegistry().getType("driver:PointManager");
		AgentList 					agents			= super.getAgents(cx);
		// Only the first match is removed, so the loop stops there and skipping indices after a
		// removal does no harm.
		for(int i = 0; i < agents.size(); i++)
		{
			if(agents.get(i).getAgentType().is(pointManager))
			{
				agents.remove(i);
				break;
			}
		}
		return agents;
	}
}
