package com.tridium.obix.driver.export.ui;

import com.tridium.obix.driver.export.BObixExport;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixExportModel provides a table model for displaying
 * selected points to discovery for obix export.
 *
 */
public class ObixExportModel
  extends MgrModel
{

///////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////

  public ObixExportModel(BObixExportManager manager)
  {
    super(manager);
  }

///////////////////////////////////////////////////////////////////////
// MgrModel
///////////////////////////////////////////////////////////////////////

  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[] { MgrTypeInfo.make(BObixExport.TYPE) };
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      name     = new MgrColumn.Name(1),
      point    = new MgrColumn.Prop(BObixExport.point, 1),
      new MgrColumn.ToString("Value", 0),
      priority = new PriorityEditor(BObixExport.priority, 1),
      facets   = new MgrColumn.Prop(BObixExport.facets, 3),
      faultReason  = new MgrColumn.Prop(BObixExport.faultReason)
    };
  }

  MgrColumn name,
            point,
            priority,
            facets,
            faultReason;

///////////////////////////////////////////////////////////////////////
// Column editors
///////////////////////////////////////////////////////////////////////

  /**
   * PriorityEditor uses the range facet to selectively exclude the
   * disallowed priority ordinals.
   */
  class PriorityEditor
    extends MgrColumn.Prop
  {
    public PriorityEditor(Property prop, int flags)
    {
      super(prop, flags);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      // don't allow combined editing of differently-typed values
      BValue val = rows[0].getCell(colIndex);
      // The first row's value is the reference, so rows must be non-empty.
      for (int i=1; i<rows.length; i++)
      {
        if (rows[i].getCell(colIndex).getClass() != val.getClass()) return null;
      }

      BFacets facets;

      // editing cell directly in table?  In this case, single row
      // and single prop... so we need to lookup facets from that prop
      if (rows.length == 1 && props.length == 1)
      {
        // Facets come from the row target's slot when editing one cell in place; otherwise from
        // the leaf property.
        facets = rows[0].getTarget().getSlotFacets(props[0]);
      }

      // otherwise use the leaf level property facets
      else
      {
        facets = props[props.length-1].getFacets();
      }
      
      // exclude the disallowed priorities from the editor
      facets = BFacets.make(facets, "range", BObixExport.DISALLOWED_PRIORITIES);

      // Facets are wrapped into a context, which is where BLimitedFrozenEnumFE looks for "range".
      Object currentContext = rows[0].getManager().getCurrentContext();
      if(!facets.isNull())
        currentContext = new BasicContext( (Context)currentContext, facets );

      // create the editor/view
      BWbFieldEditor editor = new BLimitedFrozenEnumFE();
      // An existing editor of the same class is reused, keeping it in place in the table.
      if (currentEditor != null && currentEditor.getClass() == editor.getClass()) 
        editor = (BWbFieldEditor)currentEditor;
      
      editor.loadValue(val, (Context)currentContext);
      
      return editor;
    }
  }
}
