package com.tridium.report.grid;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSingleRow implements BCompGridRow.
 * 
 * @see BComponentGrid
 */
@NiagaraType
@NiagaraProperty(
    name = "ord", 
    type = "baja:Ord", 
    defaultValue = "BOrd.NULL",
    facets = @Facet("BFacets.make(BFacets.TARGET_TYPE, \"baja:Component\")")
)
public class BSingleRow extends BCompGridRow
{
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
  public static final Property ord = newProperty(
      0,
      BOrd.NULL, 
      BFacets.make(BFacets.TARGET_TYPE, "baja:Component")
  );
  
  /**
   * Single row so just return the ord
   * 
   * @see com.tridium.report.grid.BCompGridRow#getOrds
   */
  @Override
  public BOrd[] getOrds(BObject base, javax.baja.sys.Context cx)
  {
    // This always yields exactly one source, even when the ord is null.
    return new BOrd[] { getOrd() };
  }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSingleRow.class);

///////////////////////////////////////////////////////////////////////////
// BObject
///////////////////////////////////////////////////////////////////////////  
  
  @Override
  public String toString(Context cx)
  {
    // Shows the row's ord text in place of a label.
    return getOrd().toString();
  }
}
