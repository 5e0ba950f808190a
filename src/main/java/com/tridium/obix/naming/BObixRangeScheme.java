/*
 * Finds an enum range for the base target and returns an encoder that lists it as an obix:Range.
 * The range facet of the target's facets is preferred. Only when that facet is missing and the
 * target object is an enum are the enum's own facets consulted. Without a range from either
 * source, the ord fails with BadUriErr.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.BadUriErr;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ObixRangeScheme obix sub-scheme encoding the enum range
 * of the target's facets or enum value.
 */
public class BObixRangeScheme
  extends BObject
  implements BIObixScheme
{

////////////////////////////////////////////////////////////////
// BIObixScheme
////////////////////////////////////////////////////////////////

  public boolean isCachable()
  {
    return true;
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BEnumRange range = null;

    BFacets f = base.getFacets();
    // A range facet of any other type fails this cast with a ClassCastException rather than
    // BadUriErr.
    if (f != null) range = (BEnumRange)f.get("range");

    if (range == null)
    {
      Object o = base.get();
      if (o instanceof BIEnum)
      {
        // Replacing f has no later effect, as only range is used after this. An enum whose facets
        // carry no range leaves range null.
        f = ((BIEnum)o).getEnumFacets();
        range = (BEnumRange)f.get("range");
      }
    }

    if (range != null) return new ObixTarget(base, new BObixRangeSchemeEncoder(range));

    throw new BadUriErr();
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixRangeScheme.class);
  
}
