package com.tridium.ddf.ui.point;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.ui.DdfMgrLearn;
import com.tridium.ddf.ui.DdfMgrUtil;

import javax.baja.driver.ui.point.BPointManager;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * The DDF Point Manager
 */
public class BDdfPointManager extends BPointManager implements IDdfFacetConst {  

	public Type getType() { return TYPE; }
	
  public static final Type TYPE = Sys.loadType(BDdfPointManager.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  protected MgrModel makeModel() {
    // Model, controller and state are all DDF subclasses, so columns, commands and saved state go
    // through the DdfMgr utility classes.
    return new DdfPointModel(this);
  }
  
   /**
   * {@inheritDoc}
   */
  protected MgrLearn makeLearn() {
    // If no discoveryLeafType is defined, we cannot support learn
    Type discoveryLeafType = DdfMgrUtil.getDiscoveryLeafType(this);
    // A null learn means this manager has no learn part at all, not an empty one.
    if (discoveryLeafType == null)
      return null;
    else
      return new DdfMgrLearn(this);
  }
  
  /**
   * {@inheritDoc}
   */
  protected MgrController makeController() {
    return new DdfPointController(this);
  }
  
  /**
   * {@inheritDoc}
   */
  protected MgrState makeState() {
    return new DdfPointState();
  }
  
  /**
   * {@inheritDoc}
   * Then loads the manager.
   */
  public void doLoadValue(BObject obj, Context cx) {
    // The superclass load runs first, so doLoadManager sees the value that was just loaded.
    super.doLoadValue(obj, cx);
    DdfMgrUtil.doLoadManager(this);
  }
  
  /**
   * this method will find the first device recursively going upwards through the parents of this manager.
   * @return found device
   */
  public BDdfDevice getDdfDevice() {
    // The upward search through the parents is done by DdfMgrUtil.
    return DdfMgrUtil.findDdfDevice(this);
  }

  /**
   * this method will find the first BDdfPointDeviceExt recursively going upwards through the parents of this manager.
   * @return the found BDdfPointDeviceExt
   */
  public BDdfPointDeviceExt getDdfPointDeviceExt() {
    return DdfMgrUtil.findDdfPointDeviceExt(this);
  }
    
}
