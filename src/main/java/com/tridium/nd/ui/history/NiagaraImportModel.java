package com.tridium.nd.ui.history;

import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Model for the Niagara history import manager.
 *
 */

public class NiagaraImportModel
  extends ImportModel
{

  public NiagaraImportModel(BHistoryImportManager manager)
  {
    super(manager);
  }

  public MgrTypeInfo[] getNewTypes()
  {
    return MgrTypeInfo.makeArray(BNiagaraHistoryImport.TYPE);
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] columns = super.makeColumns();
    final int len = columns.length;
    for (int i = 0; i < len; i++)
    {
      if (columns[i] == idCol)
      {
        //replace default historyID column with a column that
        //shows an empty value when the descriptor's history id
        //property is missing or hidden.
        idCol = new NiagaraHistoryDescriptorProp(BArchiveDescriptor.historyId, 1);
        columns[i] = idCol;
        break;
      }
    }

    MgrColumn[] result = new MgrColumn[len + 3];
    System.arraycopy(columns, 0, result, 0, len);
    result[len] = new MgrColumn.Prop(BHistoryImport.onDemandPollEnabled, 1);
    result[len + 1] = new MgrColumn.Prop(BHistoryImport.onDemandPollFrequency, 1);
    result[len + 2] = new NiagaraHistoryDescriptorProp(BNiagaraSystemHistoryImport.systemTagPatterns, 1);
    return result;
  }

  /**
   * Property column that tolerates descriptors lacking the property. Such rows show and load an
   * empty string, and saves to them are skipped, instead of throwing.
   */
  static class NiagaraHistoryDescriptorProp
    extends MgrColumn.Prop
  {
    /**
     * Property column with override for displayName
     */
    public NiagaraHistoryDescriptorProp(String displayName, Property prop, int flags)
    {
      super(displayName, prop, flags);
      myProp = prop;
    }

    /**
     * Property column using definition default displayName
     */
    public NiagaraHistoryDescriptorProp(Property prop, int flags)
    {
      super(prop, flags);
      myProp = prop;
    }

    /**
     * Property column with defaults
     */
    public NiagaraHistoryDescriptorProp(Property prop)
    {
      super(prop);
      myProp = prop;
    }

    public Object get(Object row)
    {
      try
      {
        // The property must be present and not hidden. A cast or lookup failure falls through to
        // the empty value.
        if ( ((BComplex)row).get(myProp) != null && !Flags.isHidden((BComplex)row, myProp) )
          return super.get(row);
      }
      catch(Exception e)
      {
      //if this descriptor does not support the specified
      //property, show an empty value.
      }
      return BString.DEFAULT;
    }

    public BValue load(MgrEditRow row)
    {
      Object target = row.getTarget();
      try
      {
        if ( ((BComplex)target).get(myProp) != null && !Flags.isHidden((BComplex)target, myProp) )
          return super.load(row);
      }
      catch(Exception e)
      {
      //if this descriptor does not support the specified
      //property, load an empty value.
      }
      return BString.DEFAULT;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      Object target = row.getTarget();
      try
      {
        // A missing or hidden property makes save a no-op, so mixed selections of descriptor types
        // can be edited together.
        if ( ((BComplex)target).get(myProp) != null && !Flags.isHidden((BComplex)target, myProp) )
          super.save(row, value, cx);
      }
      catch(Exception e)
      {
      //if this descriptor does not support the specified
      //property, then we save nothing.
      }
    }

    public BWbEditor toEditor(MgrEditRow[] row, int selectedRow, BWbEditor editor)
    {
      try
      {
        // One selected row with the property hidden removes the editor for the whole selection.
        for (int i=0; i<row.length; i++)
        {
          Object target = row[i].getTarget();
          if ( ((BComplex)target).get(myProp) != null && Flags.isHidden((BComplex)target, myProp) )
            return null;
        }
        //if there's no exceptions, and it's not hidden, return normal editor
        return super.toEditor(row, selectedRow, editor);
      }
      catch (Exception e)
      {
      //if we get an error because this descriptor does not supports the specified
      //property, then return null for editor.
        return null;
      }
    }

    Property myProp = null;

  } // NiagaraHistoryDescriptorProp

}
