package com.tridium.ddf.ui.point;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.ui.DdfMgrControllerUtil;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;

/**
 * An general interface that can be added to the DDF Point Manager ui. 
 */
public interface BIDdfPointMgrAgent 
	extends BInterface, IDdfFacetConst
{

  /**
   * Each agent supplies a toolbar command named by getUiName. Selecting it calls doInvoke with the
   * manager's network, device and point device extension, and update runs after the command has
   * been invoked. getFlags chooses which managers the agent applies to.
   */
  public static final Type TYPE = Sys.loadType(BIDdfPointMgrAgent.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  /**
   * @return the UI name for the point manager agent.
   */
  public String getUiName();
  
  /**
   * Whenever the command is selected, invoke the method on this agent.
   * @param pointManager the point manager the command was invoked from
   * @param ddfNetwork the network of the manager
   * @param ddfDevice the device of the manager
   * @param ddfPointDeviceExt the point device extension of the manager
   */
	public CommandArtifact doInvoke(BDdfPointManager pointManager, BDdfNetwork ddfNetwork, BDdfDevice ddfDevice, BDdfPointDeviceExt ddfPointDeviceExt);
  
  /**
   * The flags that determine what managers the implementing agent applies to.
   * @return one or more manager type flags.
   */
   public int getFlags();


   /**
    * Used to update the agent after its command has been invoked.
    * @param ddfPointManager 
    * @param agentCommand
    */
   public void update(BDdfPointManager ddfPointManager, DdfMgrControllerUtil.DdfPointMgrAgentCommand agentCommand);
   
}
