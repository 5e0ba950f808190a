/*
 * Parameterless reset action that initProxy adds to a pulse input's parent control point. invoke
 * finds the point's pulse input proxy extension and sets its count to zero, ignoring any other
 * target; every call returns null.
 */
package com.tridium.edgeIo.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BEdgeIoResetAction extends BAction 
{
	// --------------------------------------------------------------------------
	// Type
	// --------------------------------------------------------------------------
	  
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BEdgeIoResetAction.class);
	
	// --------------------------------------------------------------------------
	// Action Implementation
	// --------------------------------------------------------------------------
	
	@Override
	public Type getParameterType()
	{
		return null;
	}

	@Override
	public BValue getParameterDefault()
	{
		return null;
	}

	@Override
	public BValue invoke(BComponent target, BValue arg)
	{
		if ( !(target instanceof BControlPoint) )
		{
			return null;
		}
		BControlPoint point = (BControlPoint) target;
		BAbstractProxyExt ext = point.getProxyExt();
		if ( !(ext instanceof BEdgeIoPulseInputProxyExt) )
		{
			return null;
		}
		BEdgeIoPulseInputProxyExt piExt = (BEdgeIoPulseInputProxyExt) ext;
		// Zero is written to the device and to total, and the strategy restarts. In the rate modes
		// the point is therefore stale until the next device count.
		piExt.doSetCount(0);
		return null;
	}
	
	@Override
	public Type getReturnType() { return null; }
}
