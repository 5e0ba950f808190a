/*
 * Builds a manager view that lists history group components in a table of name, enabled flag and
 * group-by properties, and lets the user add new groups. makeModel returns an inner Model that
 * reads this manager's cols array, so the columns belong to each manager instance. The group-by
 * column overrides saving so that a value equal to the stored one is not written back to the
 * group.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistoryGroup;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BHistoryGroupManager
  extends BAbstractManager  
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryGroupManager.class);

//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////

  protected MgrModel makeModel() { return new Model(this); } 


  /**
   * Rows are limited to BHistoryGroup children, and the one type offered for new rows is
   * BHistoryGroup.
   */
  class Model
    extends MgrModel
  {

    Model(BHistoryGroupManager mgr) 
    { 
      super(mgr); 
    } 

  /**
   * Return of text to use for table title.
   */
    @Override
  protected String makeTableTitle()
  { 
    return TYPE.getDisplayName(null); 
  }

  /**
   * Create the MgrColumn array to use for this model.
   */    
  @Override
protected MgrColumn[] makeColumns() 
  { 
    // Starts from the manager's three columns and passes them, with the BHistoryGroup type, to
    // appendMixInColumns, whose result becomes the final column array.
    return appendMixInColumns(cols, BHistoryGroup.TYPE); 
  }         

  /**
   * Types of the container to manage.
   */
    @Override
    public Type[] getIncludeTypes() 
    { 
      return new Type[] { BHistoryGroup.TYPE }; 
    } 

    @Override
    public MgrTypeInfo[] getNewTypes()
    {
      return new MgrTypeInfo[]{ MgrTypeInfo.make(BHistoryGroup.TYPE) };
    }
  } 

  /**
   * Property column whose save writes to the target only when the edited value differs from the
   * stored one.
   */
  class GroupByColumn
    extends MgrColumn.Prop
  {
    public GroupByColumn(Property prop, int flags){
      super(prop,flags);
      this.prop = prop;
    }
 
    @Override
    public void save(MgrEditRow row, BValue value, Context cx){
      BComponent target = row.getTarget();
      // The stored and edited values are compared with equivalent and with hashCode. When both
      // match, the target is left untouched; otherwise a new copy is stored, so the target does
      // not share the editor's instance.
      BValue old = target.get(prop);
      if (!old.equivalent(value) || old.hashCode()!=value.hashCode())
        target.set(prop,value.newCopy(),cx);
    }
    
    Property prop;
  } 
  
  MgrColumn colName          = new MgrColumn.Name();
  MgrColumn colEnabled       = new MgrColumn.Prop(BHistoryGroup.enabled, 1); 
  MgrColumn colGroupBy       = 
    new GroupByColumn(BHistoryGroup.historyPropertiesToGroupBy, 1); 

  /**
   * Field initializers run in textual order, so the three columns above already exist when this
   * array is built.
   */
  protected MgrColumn[] cols = {colName, colEnabled, colGroupBy};
}
