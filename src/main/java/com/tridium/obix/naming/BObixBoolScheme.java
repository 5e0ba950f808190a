/*
 * Sub-scheme that turns the base target's facets into an encoder for a two-entry boolean
 * obix:Range and ignores the query's names. It is cachable, so the obix scheme reuses one instance
 * per registry definition.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.BadUriErr;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ObixBoolScheme obix sub-scheme encoding the boolean range
 * of the target's facets.
 */
public class BObixBoolScheme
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
    // The base is the ObixTarget made by the obix scheme, so any facets added to it are used.
    // Without any facets the ord cannot resolve, and BadUriErr is thrown.
    BFacets f = base.getFacets();
    if (f != null) return new ObixTarget(base, new BObixBoolSchemeEncoder(f));
    throw new BadUriErr();
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixBoolScheme.class);
  
}
