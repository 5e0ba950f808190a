/*
 * Workbench manager for oBIX schedule exports that joins four parts: a controller that starts
 * discovery, a model that lists BObixScheduleExport components, a learn pane that shows the
 * discovery results, and a state that keeps those results between visits.
 */
package com.tridium.obix.driver.schedule.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

public class BObixScheduleManager
  extends BAbstractManager
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixScheduleManager.class);

  protected MgrController makeController()
  {
    return new ObixScheduleController(this);
  }
  
  protected MgrModel makeModel()
  {
    return new ObixScheduleModel(this);
  }

  protected MgrLearn makeLearn()
  {
    return new ObixScheduleLearn(this);
  }

  protected MgrState makeState()
  {
    return new ObixScheduleState();
  }

}
