/*
 * Workbench manager for oBIX client devices, built on the device framework. It wires in its own
 * controller, model and state, and creates no learn pane, so discovery is not offered.
 */
package com.tridium.obix.driver.ui;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
BObixClientManager is the Workbench Manager for 
BObixClient devices.
  
 */
public class BObixClientManager
  extends BDeviceManager
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixClientManager.class);

  /**
   * Override to handle ComponentEvents.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    super.handleComponentEvent(event);
    // Both null checks matter because makeLearn returns null. When a learn table does exist, it
    // must be a BObixLearnTable, and its icons are reset on each component event.
    if (getLearn()!=null && getLearn().getTable()!=null)
      ((BObixLearnTable)getLearn().getTable()).myResetIcons();
  }  
  
  protected final MgrController makeController()
  {
    return new ObixClientController(this);
  }
  
  protected final MgrModel makeModel()
  {
    return new ObixClientModel(this);
  }

  protected final MgrState makeState()
  {
    return new ObixClientState();
  }  
  
  /***
   * remove learnmode support
   */
  protected MgrLearn makeLearn() { return null; }
  
}
