/*
 * Provides a history export manager whose export model limits listed types to
 * BOracleHistoryExport, plus the folder type when the current value is an archive folder;
 * makeExportModel binds a new OracleExportModel to this manager, which answers include-type and
 * new-type queries.
 */
package com.tridium.rdb.oracle.history.ui;

import com.tridium.rdb.oracle.history.BOracleHistoryExport;

import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manages BOracleHistoryExport objects
 */
public class BOracleHistoryExportManager extends BHistoryExportManager
{
////////////////////////////////////////////////////////////////
//Implementation
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  
  /**
   * Each call builds a new model that holds this manager as its source of the current value.
   */
  protected ExportModel makeExportModel() 
  { 
    return new OracleExportModel(this);
  }
  
  class OracleExportModel extends ExportModel
  {
    public OracleExportModel(BHistoryExportManager manager) 
    { 
      super(manager);
    }

    /**
     * With a BIArchiveFolder as current value the result has two entries, the export type and the
     * folder's own archive-folder type; any other value, including null, yields the export type
     * alone.
     */
    public Type[] getIncludeTypes() 
    {
      BObject val = getManager().getCurrentValue();
      if (val instanceof BIArchiveFolder)
      {
        BIArchiveFolder folder = (BIArchiveFolder)val;
        Type folderType = folder.getArchiveFolderType();
        return new Type[]{BOracleHistoryExport.TYPE, folderType};
      }     
      return new Type[]{BOracleHistoryExport.TYPE};
    }
    
    /**
     * Only BOracleHistoryExport is offered for creation, even when the folder type is included
     * above.
     */
    public MgrTypeInfo[] getNewTypes() 
    {
      return MgrTypeInfo.makeArray(BOracleHistoryExport.TYPE);
    } 
  }


////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BOracleHistoryExportManager.class);
}
