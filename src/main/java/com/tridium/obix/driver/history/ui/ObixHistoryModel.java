/*
 * Import model for the oBIX history manager. New rows are always BObixHistoryImport, and the
 * columns are the base import columns with one href column appended after them.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryImport;

import javax.baja.driver.ui.history.ImportModel;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixHistoryModel.
 *
 */
public class ObixHistoryModel
  extends ImportModel
{           
  public ObixHistoryModel(BObixHistoryManager manager)
  {
    super(manager);
  }           
            
  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[]
    {
      MgrTypeInfo.make(BObixHistoryImport.TYPE)
    };
  }
      
  protected MgrColumn[] makeColumns()
  {             
    MgrColumn[] cols = super.makeColumns();
    
    // One extra slot is added for href. For example, five base columns give an array of six, with
    // href at index 5.
    MgrColumn[] ret = new MgrColumn[cols.length+1];
    System.arraycopy(cols, 0, ret, 0, cols.length);

    // Kept in the href field so ObixHistoryLearn.toRow can set this column's cell.
    href = new MgrColumn.Prop(BObixHistoryImport.href, 1);
    ret[cols.length] = href;
      
    return ret;
  }
                                                    
  MgrColumn href;
  MgrColumn name;
}
