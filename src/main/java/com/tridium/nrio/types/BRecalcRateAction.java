package com.tridium.nrio.types;

import com.tridium.nrio.points.BNrioCounterInputProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRecalcRateAction recalculates the rate of a counter input point.
 *
 */
public class BRecalcRateAction
  extends BAction
{
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRecalcRateAction.class);

//////////////////////////////////////////////////////////////////////////
// BAction Overrides
//////////////////////////////////////////////////////////////////////////

  /** The type of the action's parameter (or null if no parameter). */
  public Type getParameterType() { return null; }

  /** The default value of the action's parameter. */
  public BValue getParameterDefault() { return null; }

  /** The type of the action's return (or null for void). */
  public Type getReturnType() { return null; }

  /**
   * Invoke the action.
   */
  public BValue invoke(BComponent context, BValue parameter)
  {
    // recalculate the rate
    doRecalculateRate(context, parameter);

    // The return type is void, so nothing is returned to the caller.
    return null;
  }

  /**
   * Recalculate the rate of the point's counter input proxy extension.
   */
  public void  doRecalculateRate(BComponent context, BValue parameter)
  {
    // The action only makes sense on a control point; any other target is rejected rather than
    // ignored.
    if (!(context instanceof BControlPoint))
      throw new IllegalArgumentException("BRecalcRateAction cannot be invoked on " + context.getType());

    BControlPoint point = (BControlPoint)context;
    BAbstractProxyExt ext = point.getProxyExt();
    // Only counter input proxies carry a rate, so points with other proxy extensions are refused
    // with the extension's type in the message.
    if (!(ext instanceof BNrioCounterInputProxyExt))
      throw new IllegalArgumentException("BRecalcRateAction cannot be invoked on " + ext.getType());

    BNrioCounterInputProxyExt  rate  = (BNrioCounterInputProxyExt )ext;
    // The actual work is delegated to the proxy extension, which owns the rate state.
    rate.recalculateRate();
  }
}
