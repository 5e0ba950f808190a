/*
 * Parameterless action that lets an operator compute a pulse input's rate on demand; Trigger mode
 * adds it to the parent control point. invoke checks that the target is a control point whose
 * proxy extension is a pulse input extension and calls its doCalcRate. Any other target or
 * extension is ignored, and every call returns null.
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
public class BEdgeIoRecalcRateAction extends BAction 
{
	// --------------------------------------------------------------------------
	// Type
	// --------------------------------------------------------------------------
	  
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BEdgeIoRecalcRateAction.class);
	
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
		// In Trigger mode this computes the rate since the previous invocation. Before the first
		// count after a restart it does nothing.
		piExt.doCalcRate();
		return null;
	}
	
	@Override
	public Type getReturnType() { return null; }
}
