package com.tridium.nd.ui.history;

import com.tridium.nd.history.BNiagaraHistoryExport;
import com.tridium.nd.history.BNiagaraSystemHistoryExport;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Model for the Niagara history export manager.
 *
 */

public class NiagaraExportModel
  extends ExportModel
{

  public NiagaraExportModel(BHistoryExportManager manager)
  {
    super(manager);
  }

  public MgrTypeInfo[] getNewTypes()
  {
    return MgrTypeInfo.makeArray(BNiagaraHistoryExport.TYPE);
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] columns = super.makeColumns();
    final int len = columns.length;
    for (int i = 0; i < len; i++)
    {
      // idCol is reassigned as well as the array slot, because toRow in the learn classes reads
      // idCol to place the history id.
      if (columns[i] == idCol)
      {
        //replace default historyID column with a column that
        //shows an empty value when the descriptor's history id
        //property is missing or hidden.
        idCol = new NiagaraImportModel.NiagaraHistoryDescriptorProp(BArchiveDescriptor.historyId, 1);
        columns[i] = idCol;
        break;
      }
    }
    MgrColumn[] result = new MgrColumn[len + 1];
    System.arraycopy(columns, 0, result, 0, len);
    // Uses the descriptor-tolerant column so rows lacking systemTagPatterns show empty instead of
    // failing.
    result[len] = new NiagaraImportModel.NiagaraHistoryDescriptorProp(BNiagaraSystemHistoryExport.systemTagPatterns, 1);
    return result;
  }
}
