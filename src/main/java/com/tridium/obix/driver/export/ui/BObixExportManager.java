/*
 * Workbench manager for obix exports that ties the export controller, learn and model together;
 * the controller starts discovery by asking the learn to rebuild its tree of writable points, and
 * the model adds rows as export components.
 */
package com.tridium.obix.driver.export.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BObixExportManager provides writable point discovery support for obix export devices.
 *
 */
public class BObixExportManager
  extends BAbstractManager
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BObixExportManager.class);

  protected MgrController makeController() { return new ObixExportController(this); }
  protected MgrLearn makeLearn() { return new ObixExportLearn(this); }
  protected MgrModel makeModel() { return new ObixExportModel(this); }

}
