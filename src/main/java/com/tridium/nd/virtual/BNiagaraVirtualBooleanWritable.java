/*
 * Final subclass of the nv boolean writable that only registers and reports its own type.
 */
package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNiagaraVirtualBooleanWritable extends com.tridium.nv.comps.BNiagaraVirtualBooleanWritable
{
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualBooleanWritable.class);
	
	/** {@inheritDoc} */
	public Type getType() { return TYPE; }
}
