package com.tridium.report.grid;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCompGridRow defines abstract row functionality for the component grid
 * 
 * @see #getOrds
 * @see BComponentGrid
 */
@NiagaraType
public abstract class BCompGridRow extends BStruct
{
///////////////////////////////////////////////////////////////////////////
// getOrds
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Return the source Ords of the rows this entry contributes to the
   * Component Grid. Each source Ord is combined with the Ord of every
   * configured Column.
   */
  public abstract BOrd[] getOrds(BObject base, Context cx);
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Subclasses supply row source ords; each one is joined with every column ord to form one cell
   * per column.
   */
  public static final Type TYPE = Sys.loadType(BCompGridRow.class);
  
  /**
   * This support-based validator throws a permission exception
   * if the current context doesn't have modify permissions for
   * the parent component.
   */
  @Override
  public IPropertyValidator getPropertyValidator(Property property, Context context)
  {
    // Editing a row requires admin write on the owning grid component, not on the row itself.
    return GridCompUtil.getPropertyModifyValidator(getParentComponent(), context);
  }
  
  /**
   * This support-based validator throws a permission exception
   * if the current context doesn't have modify permissions for
   * the parent component.
   */
  @Override
  public IPropertyValidator getPropertyValidator(Property[] properties, Context context)
  {
    return GridCompUtil.getPropertyModifyValidator(getParentComponent(), context);
  }
}
