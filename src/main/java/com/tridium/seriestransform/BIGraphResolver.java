/*
 * Agent contract for turning a transform query, resolved against a base target within a session,
 * into the target that holds the transform result.
 */
package com.tridium.seriestransform;

import javax.baja.agent.BIAgent;
import javax.baja.naming.BISession;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType

public interface BIGraphResolver
        extends BIAgent
{

  public final static Type TYPE = Sys.loadType(BIGraphResolver.class);

  public OrdTarget resolve(BISession session, OrdTarget base, OrdQuery query);

}
