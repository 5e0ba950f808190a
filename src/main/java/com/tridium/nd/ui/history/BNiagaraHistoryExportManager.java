/*
 * Supplies the history export manager with its Niagara-specific table model and learn support.
 * Each protected factory override builds one of them and hands it a reference to this manager.
 */
package com.tridium.nd.ui.history;

import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * Manager view for Niagara history exports.
 *
 */
public class BNiagaraHistoryExportManager
  extends BHistoryExportManager
{

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
/**
 * Registers this class with the type system, and getType returns this same instance.
 */
public static final Type TYPE = Sys.loadType(BNiagaraHistoryExportManager.class);

  protected ExportModel makeExportModel() { return new NiagaraExportModel(this); }

  protected MgrLearn makeLearn()
  {
    return new NiagaraExportLearn(this);
  }

} // BNiagaraHistoryExportManager
