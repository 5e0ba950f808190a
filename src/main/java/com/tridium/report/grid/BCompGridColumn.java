package com.tridium.report.grid;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BCompGridColumn defines columns for the component grid
 * 
 * @see BCompGridRow
 * @see BComponentGrid
 */
@NiagaraType
@NiagaraProperties({
    // The default format "%.%" shows the resolved cell object itself.
    @NiagaraProperty(
        name = "ord", type = "baja:Ord", defaultValue = "BOrd.NULL"
    ),
    
    @NiagaraProperty(
        name = "displayName", type = "baja:String", defaultValue = "BString.DEFAULT"
    ),
    
    @NiagaraProperty(
        name = "format", type = "baja:Format", defaultValue = "BFormat.make(\"%.%\")"
    )
})
public class BCompGridColumn extends BStruct
{
  public BCompGridColumn() {}

///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot path from a Component Grid's Component Tree Search Path
   */
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }
  
  /**
   * Slot path from a Component Grid's Component Tree Search Path
   */
  public static final Property ord = newProperty(0, BOrd.NULL, null);
  
  /**
   * Column Display Name
   */
  public String getDisplayName() { return getString(displayName); }
  public void setDisplayName(String v) { setString(displayName, v, null); }
  
  /**
   * Column Display Name
   */
  public static final Property displayName = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Format for Column Value Display in Grid
   */
  public BFormat getFormat() { return (BFormat)get(format); }
  public void setFormat(BFormat v) { set(format, v, null); }
  
  /**
   * Format for Column Value Display in Grid
   */
  public static final Property format = newProperty(0, BFormat.make("%.%"), null);
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompGridColumn.class);
  
  /**
   * This support-based validator throws a permission exception
   * if the current context doesn't have modify permissions for
   * the parent component.
   */
  @Override
  public IPropertyValidator getPropertyValidator(Property property, Context context)
  {
    // This returns null when there is no parent, no context or no user, and then no permission
    // check applies.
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
