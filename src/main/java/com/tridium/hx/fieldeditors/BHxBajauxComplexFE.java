package com.tridium.hx.fieldeditors;

import com.tridium.webeditors.views.BPropertySheet;

import javax.baja.hx.HxOp;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;

/*
 * Field editor for showing more complex data. This uses existing bajaux editors.
 */
@NiagaraType
@NiagaraSingleton
public class BHxBajauxComplexFE extends BHxBajauxFE
{

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  /**
   * Singleton instance.
   */
  public static final BHxBajauxComplexFE INSTANCE = new BHxBajauxComplexFE();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  /**
   * Return the Type object associated with this instance.
   */
  public static final Type TYPE = Sys.loadType(BHxBajauxComplexFE.class);

////////////////////////////////////////////////////////////////
// Field Editor methods
////////////////////////////////////////////////////////////////
  @Override
  public BFacets getFacets(HxOp op)
  {
    //Start from the facets of the super class
    BFacets facets = super.getFacets(op);

    //Always use a property sheet without header or controls.
    facets = BFacets.make(facets, "uxFieldEditor", BString.make("nmodule/webEditors/rc/wb/PropertySheet"));
    // The header and controls of the property sheet are always turned off. The uxFieldEditor facet
    // reaches the client with the other facets when write() marshals them.
    facets = BFacets.make(facets, "showHeader", BBoolean.FALSE);
    facets = BFacets.make(facets, "showControls", BBoolean.FALSE);
    return facets;
  }

////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

  @Override
  public BIJavaScript getUxEditor(BObject obj, Context cx)
  {
    // A new property sheet is always returned, whatever the object or context.
    return new BPropertySheet();

  }

}
