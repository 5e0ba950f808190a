/*
 * Supplies a history export manager whose model is tailored to SQL Server history exports. The
 * manager builds its model through makeExportModel, which returns the inner model class. That
 * model decides which types are shown and which can be created. The shown types depend on the
 * manager's current value, while the creatable types are fixed.
 */
package com.tridium.rdb.sqlserver.history.ui;

import com.tridium.rdb.sqlserver.history.BSqlServerHistoryExport;

import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BSqlServerHistoryExportManager
  extends BHistoryExportManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlServerHistoryExportManager.class);


  /**
   * Returning the inner model links this manager's listing and creation choices to the SQL Server
   * export type.
   */
  protected ExportModel makeExportModel() {
    return new SqlServerExportModel(this);
  }

  
  class SqlServerExportModel
  extends ExportModel   {
    
    public SqlServerExportModel(BHistoryExportManager m)
    {
      super(m);
    }

    // Inside an archive folder, the folder's own type may be added as well
    public Type[] getIncludeTypes()
    {
      // The current value is read on every call, so the returned types follow whatever the manager
      // is displaying at that moment.
      BObject val = getManager().getCurrentValue();
      if (val instanceof BIArchiveFolder) {
        BIArchiveFolder folder = (BIArchiveFolder)val;
        Type folderType = folder.getArchiveFolderType();
        return new Type[] { BSqlServerHistoryExport.TYPE, 
                            folderType };
      } else {
        return new Type[] { BSqlServerHistoryExport.TYPE };
      }
    }
    
    /**
     * Only SQL Server exports can be created, even inside an archive folder whose own type appears
     * among the included types.
     */
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BSqlServerHistoryExport.TYPE); }
    
  }  
}
