/*
 * Final subclass of the nv component info that changes nothing except the type it reports.
 */
package com.tridium.nd.virtual;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNiagaraVirtualComponentInfo extends com.tridium.nv.BNiagaraVirtualComponentInfo
{
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualComponentInfo.class);
	
	/** {@inheritDoc} */
	public Type getType() { return TYPE; }
	
}
