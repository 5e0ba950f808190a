/*
 * Workbench manager view for importing oBIX histories. Each protected factory returns one of this
 * package's helpers (controller, import model, learn and state), and all but the state are built
 * around this manager. Because they are overrides, the base import manager decides when each one
 * runs.
 */
package com.tridium.obix.driver.history.ui;

import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;

/**
 * ObixHistoryManager.
 *
 */
public class BObixHistoryManager
  extends BHistoryImportManager
{   
  public Type getType() { return TYPE; }
  /**
   * TYPE is registered through Sys.loadType, and getType returns it so the framework sees this
   * subclass rather than the base manager type.
   */
  public static final Type TYPE = Sys.loadType(BObixHistoryManager.class);
  
  protected MgrController makeController() 
  {
    return new ObixHistoryController(this);
  }  

  protected ImportModel makeImportModel()
  {                    
    return new ObixHistoryModel(this);
  }

  protected MgrLearn makeLearn() 
  {
    return new ObixHistoryLearn(this);
  }

  protected MgrState makeState()
  {
    return new ObixHistoryState();
  }
}
