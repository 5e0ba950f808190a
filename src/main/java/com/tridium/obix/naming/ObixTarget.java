/*
 * OrdTarget that can carry extra facets merged with the base target's; getFacets returns the
 * merged set once facets are added, and the base's facets otherwise.
 */
package com.tridium.obix.naming;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

/**
 * ObixTarget is an OrdTarget which can carry additional facets.
 */
public class ObixTarget
  extends OrdTarget
{

  public ObixTarget(OrdTarget base, BObject obj)
  {
    super(base, obj);
  }

  public ObixTarget(OrdTarget base, BObject obj, BFacets f)
  {
    super(base, obj);
    addFacets(f);
  }

  public void addFacets(BFacets f)
  {
    // Each call merges f into the facets seen so far, so repeated calls accumulate.
    facets = BFacets.make(getFacets(), f);
  }

  public BFacets getFacets()
  {
    return facets != null ? facets : super.getFacets();
  }

  BFacets facets;
}
