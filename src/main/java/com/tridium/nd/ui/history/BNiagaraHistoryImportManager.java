/*
 * Supplies the history import manager with its Niagara-specific model, learn support and
 * controller. The model, learn and controller come from factory overrides, and each one is given
 * this manager. The controller is the shared ArchiveManagerController. Loading a value is left
 * entirely to the base class.
 */
package com.tridium.nd.ui.history;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * Manager view for Niagara history imports.
 *
 */
public class BNiagaraHistoryImportManager
  extends BHistoryImportManager
{


///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNiagaraHistoryImportManager.class);

  protected ImportModel makeImportModel() { return new NiagaraImportModel(this); }

  protected MgrLearn makeLearn()
  {
    return new NiagaraImportLearn(this);
  }

  /**
   * Unlike the two protected factories, this one is public, and it reuses the generic archive
   * controller instead of a Niagara subclass.
   */
  public MgrController makeController()
  {
    return new ArchiveManagerController(this);
  }


  /**
   * Adds no behavior of its own; the override only forwards to the base implementation with the
   * same arguments.
   */
  public void doLoadValue(BObject obj, Context context)
  {
    super.doLoadValue(obj, context);
  }
} // BNiagaraHistoryImportManager
