/*
 * Abstract struct base for device manager agents. It reports flags 7 and has an empty update, so
 * subclasses supply the UI name and doInvoke.
 */
package com.tridium.ddf.ui.device;

import com.tridium.ddf.ui.DdfMgrControllerUtil;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfDeviceMgrAgent
 */
public abstract class BDdfDeviceMgrAgent
    extends BStruct
    implements BIDdfDeviceMgrAgent
{

  public Type getType() {
    return TYPE;
  }

  @Override
  public int getFlags() {
    return 7;
  }

  public void update(BDdfDeviceManager deviceManager, DdfMgrControllerUtil.DdfDeviceMgrAgentCommand agentCommand) {}

  public static final Type TYPE = Sys.loadType(BDdfDeviceMgrAgent.class);
}
