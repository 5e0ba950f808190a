/*
 * Workbench point manager for the oBIX driver. Its protected factory overrides supply the oBIX
 * controller, learn, model and state objects. The first three are built around this manager, and
 * the state takes no argument.
 */
package com.tridium.obix.driver.point.ui;

import javax.baja.driver.ui.point.BPointManager;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * ObixPointManager.
 *
 */
public class BObixPointManager
  extends BPointManager
{
  public Type getType() { return TYPE; }
  /**
   * getType returns this TYPE so the framework treats the view as this subclass.
   */
  public static final Type TYPE = Sys.loadType(BObixPointManager.class);

  protected MgrController makeController()
  {
    return new ObixPointController(this);
  }

  protected MgrLearn makeLearn()
  {
    return new ObixPointLearn(this);
  }

  protected MgrModel makeModel()
  {
    return new ObixPointModel(this);
  }

  protected MgrState makeState()
  {
    return new ObixPointState();
  }
}
