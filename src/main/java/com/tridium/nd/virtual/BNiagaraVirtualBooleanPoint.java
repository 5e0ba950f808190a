/*
 * Final subclass of the nv boolean virtual point that adds nothing but its own type.
 */
package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNiagaraVirtualBooleanPoint extends com.tridium.nv.comps.BNiagaraVirtualBooleanPoint
{
	/**
	 * Loaded from this class, so getType reports this subclass rather than its parent.
	 */
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualBooleanPoint.class);
	
	/** {@inheritDoc} */
	public Type getType() { return TYPE; }
	
}
