/*
 * Contract for an action the device manager offers. It provides a UI name, an invoke step that
 * gets the manager and network and returns an artifact, flags, and an update hook that receives
 * the wrapping command.
 */
package com.tridium.ddf.ui.device;

import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.ui.DdfMgrControllerUtil;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;

/**
 * BIDdfDeviceMgrAgent
 */
public interface BIDdfDeviceMgrAgent
    extends BInterface, IDdfFacetConst
{

  String getUiName();

  CommandArtifact doInvoke(BDdfDeviceManager deviceManager, BDdfNetwork ddfNetwork);

  int getFlags();

  void update(BDdfDeviceManager deviceManager, DdfMgrControllerUtil.DdfDeviceMgrAgentCommand agentCommand);

  public static final Type TYPE = Sys.loadType(BIDdfDeviceMgrAgent.class);

}
