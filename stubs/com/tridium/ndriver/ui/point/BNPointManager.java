// Stand-in for the developer driver toolkit's point manager (com.tridium.ndriver.ui.point): the
// driver framework's point manager, with the toolkit's model and controller.
package com.tridium.ndriver.ui.point;

import javax.baja.driver.ui.point.BPointManager;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

public class BNPointManager extends BPointManager
{
  protected MgrModel makeModel() { return new NPointModel(this); }
  protected MgrController makeController() { return new NPointController(this); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointManager.class);
}
