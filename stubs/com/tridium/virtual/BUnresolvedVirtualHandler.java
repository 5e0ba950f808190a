// Stand-in for the framework's virtual components (com.tridium.virtual.BUnresolvedVirtualHandler): an
// agent on a virtual gateway asked to resolve an ord query that failed under the gateway.
package com.tridium.virtual;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BUnresolvedVirtualHandler
  extends BObject
{
  /** The target the failed query resolves to after all; null when the handler cannot resolve it. */
  public abstract OrdTarget resolveFailedVirtualQuery(OrdTarget base, OrdQuery failedOrdQuery);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnresolvedVirtualHandler.class);
}
