/*
 * Declares agent hooks that a virtual component consults for a property: nvRead is given the host,
 * an output value and a context, nvWrite returns a value for the host, and nvFilterFacets maps
 * facets.
 */
package com.tridium.nv;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINiagaraVirtualPropertySubstitute
  extends BIAgent
{
////////////////////////////////////////////////////////////////
// Hooks
////////////////////////////////////////////////////////////////

  public void nvRead(BNiagaraVirtualComponent host, BValue out, Context cx);

  /**
   * Returns a value computed for the given host, with no context argument, unlike nvRead.
   */
  public BValue nvWrite(BNiagaraVirtualComponent host);

  public BFacets nvFilterFacets(BFacets base);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BINiagaraVirtualPropertySubstitute.class);
}
