/*
 * Final subclass of the nv virtual component whose only addition is its own registered type.
 */
package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNiagaraVirtualComponent extends com.tridium.nv.BNiagaraVirtualComponent
{
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualComponent.class);
	
	/** {@inheritDoc} */
	public Type getType() { return TYPE; }
}
