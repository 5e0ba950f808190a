/*
 * Device manager view that plugs the DDF model, learn engine, controller and state into the base
 * manager's factory methods. After a value loads, it shows already discovered objects in the learn
 * table. It registers for events on each device's communicator, both when a device is added and
 * when the model loads rows. getDdfNetwork walks up from the current value, so it returns null
 * when no network is an ancestor.
 */
package com.tridium.ddf.ui.device;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.ui.DdfMgrLearn;
import com.tridium.ddf.ui.DdfMgrUtil;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * BDdfDeviceManager - Assists in generic device management
 */
public class BDdfDeviceManager
  extends BDeviceManager
  implements IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDeviceManager.class);

  protected MgrModel makeModel()
  {
    return new DdfDeviceModel(this);
  }

  /**
   * Builds a learn engine only when a discovery leaf type is found that is neither of the two
   * preference types. Otherwise it returns null, so the manager has no learn side.
   */
  protected MgrLearn makeLearn()
  {
    Type discoveryLeafType = DdfMgrUtil.getDiscoveryLeafType(this);
    if ((discoveryLeafType != null) && (discoveryLeafType != BDdfAutoDiscoveryPreferences.TYPE) && (discoveryLeafType != BDdfDiscoveryPreferences.TYPE))
    {
      return new DdfMgrLearn(this);
    }
    else
    {
      return null; //No learn engine
    }
  }

  protected MgrController makeController()
  {
    return new DdfDeviceController(this);
  }

  protected MgrState makeState()
  {
    return new DdfDeviceState();
  }

  public void doLoadValue(BObject obj, Context cx)
  {
    // The base load runs first so that the current value is set before doLoadManager walks up from
    // it.
    super.doLoadValue(obj, cx);
    DdfMgrUtil.doLoadManager(this);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    super.handleComponentEvent(event);
    // Only events with id 1 whose value is a BDdfDevice lead to registration.
    if (event.getId() == 1)
    {
      if (event.getValue() instanceof BDdfDevice)
      {
	    registerDeviceCommunicator((BDdfDevice)event.getValue());
	  }
    }
  }
  
  /**
   * Package-private so that DdfDeviceModel.load can call it for each loaded row. A communicator is
   * registered, with mask 3, only when it is a BComponent.
   */
  void registerDeviceCommunicator(BDdfDevice ddfDeviceRow)
  {
    if (ddfDeviceRow.getDdfCommunicator() instanceof BComponent)
    {
      registerForComponentEvents((BComponent)ddfDeviceRow.getDdfCommunicator(), 3);
    }
  }

  public BDdfNetwork getDdfNetwork()
  {
    return DdfMgrUtil.findDdfNetwork(this);
  }

}
