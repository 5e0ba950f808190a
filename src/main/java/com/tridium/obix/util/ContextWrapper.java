/*
 * Presents a Context whose language and user always come from the wrapped base. Its facets come
 * from a stored override set through addFacets, or from the base when no override is stored.
 */
package com.tridium.obix.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * ContextWrapper wraps a base context and allows extra facets
 * to be layered on top of the base context's facets.
 */
public class ContextWrapper
    implements Context
{

  public ContextWrapper(Context base)
  {
    this.cx = base;
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public void addFacets(BFacets facets)
  {
    // Builds on the current effective facets, so repeated calls add up. Passing null drops every
    // added facet and falls back to the base.
    if (facets == null) this.facets = null;
    else this.facets = BFacets.make(getFacets(), facets);
  }

  public Context getBase() { return cx; }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  public BObject getFacet(String key) { return getFacets().getFacet(key); }

  /**
   * Reads the base on every call until addFacets stores a set. After that, later changes to the
   * base's facets no longer show through.
   */
  public BFacets getFacets() { return facets != null ? facets : cx.getFacets(); }

  public String getLanguage() { return cx.getLanguage(); }

  public BUser getUser() { return cx.getUser(); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Context cx;
  private BFacets facets;

}
