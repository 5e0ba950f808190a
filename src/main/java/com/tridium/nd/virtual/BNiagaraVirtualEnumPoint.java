/*
 * Final subclass of the nv enum virtual point; getType returns the type loaded for this class.
 */
package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNiagaraVirtualEnumPoint extends com.tridium.nv.comps.BNiagaraVirtualEnumPoint
{
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualEnumPoint.class);
	
	/** {@inheritDoc} */
	public Type getType() { return TYPE; }
	
}
