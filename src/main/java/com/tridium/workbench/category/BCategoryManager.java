/*
 * Manager view that lists BCategory components in columns for index, name, status and fault cause,
 * and creates new BCategory instances through the standard new-item prompt. The controller extends
 * that prompt so every new row gets a category index above the highest one already in the table,
 * together with a default name built from a lexicon prefix and that number.
 */
package com.tridium.workbench.category;

import javax.baja.category.BAbstractCategory;
import javax.baja.category.BCategory;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BCategoryManager is a manager view for BCategory components.
 */
public class BCategoryManager
  extends BAbstractManager
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCategoryManager.class);
  
  protected MgrController makeController() { return new Controller(this); }

  class Controller extends MgrController
  {
    Controller(BCategoryManager mgr) { super(mgr); }
    
    public MgrEdit promptForNew(Context cx) throws Exception
    {
      MgrEdit edit = super.promptForNew(cx);
      // A null edit means the prompt produced nothing, so no indices are assigned.
      if (edit == null) return null;

      // initialize index's for new rows
      int maxIndex = findMaxIndex();
      for (int i=0; i<edit.getRowCount(); i++)
      {
        MgrEditRow row = edit.getRow(i);
        // New rows are numbered consecutively after the current maximum. For example, with a
        // maximum of 5 and three new rows, they get 6, 7 and 8. Gaps below the maximum are not
        // reused.
        int index = maxIndex + i + 1;
        row.setDefaultName(WBUTIL_LEX.getText("category.category") + index);
        row.setCell(colIndex, BInteger.make(index));
      }
      
      return edit; 
    }
    
    /**
     * Scans every row of the table's component model. The cast relies on the model including only
     * BCategory, as getIncludeTypes declares. It returns 0 for an empty table, so the first
     * category gets index 1.
     */
    int findMaxIndex() 
    {
      int max = 0;
      BComponent[] cats = getModel().getTable().getComponentModel().getRows();
      for (int i=0; i<cats.length; ++i)
      {
        BCategory category = (BCategory)cats[i];
        max = Math.max(max, category.getIndex()); 
      }  
      return max;  
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Model
  //////////////////////////////////////////////////////////////////////////
  
  protected MgrModel makeModel() { return new Model(this); }

  class Model extends MgrModel
  {
    Model(BCategoryManager mgr) { super(mgr); }
    
    protected String makeTableTitle() { return TYPE.getDisplayName(null); }
    protected MgrColumn[] makeColumns() { return cols; }
    public Type[] getIncludeTypes()      { return new Type[] { BCategory.TYPE }; }
    public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[] { MgrTypeInfo.make(new BCategory()) }; }
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////  
  
  MgrColumn colIndex      = new MgrColumn.Prop(BCategory.index, 1);
  MgrColumn colName       = new MgrColumn.Name();
  MgrColumn colStatus     = new MgrColumn.Prop(BAbstractCategory.status, 0);
  MgrColumn colFaultCause = new MgrColumn.Prop(BAbstractCategory.faultCause, 0);
  /**
   * Array order is column order. colIndex is also the cell that promptForNew fills with the
   * assigned index.
   */
  protected MgrColumn[] cols = { colIndex, colName, colStatus, colFaultCause };

  /**
   * Supplies the "category.category" prefix used for the default names of new rows.
   */
  static final Lexicon WBUTIL_LEX = Lexicon.make("wbutil");
}
