/*
 * Acts as the base control point for device actions. Its out value defaults to false with null
 * status, the same value BAceProxyExt.started reports for action slots, and executing it does
 * nothing. Subclasses reach the proxy extension through getAceProxyExt to send the invoke to the
 * device.
 */
package com.tridium.ace.point;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BActionPoint acts as a wrapper for an action defined by an ACE device.
 */
@NiagaraType
@NiagaraProperty(name = "out",  type = "BStatusBoolean", defaultValue = "new BStatusBoolean(false, BStatus.nullStatus)")
public class BActionPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }
  public void setOut(BStatusBoolean v) { set(out, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BActionPoint.class);

  /////////////////////////////////////////////////////////////////
  // Point
  /////////////////////////////////////////////////////////////////

  public BStatusValue getOutStatusValue()
  {
    return getOut();
  }

  /**
   * Execution has no effect; device actions are sent only through the subclasses' invoke actions.
   */
  public void onExecute(BStatusValue bStatusValue, Context context)
  {
  }
  
  /**
   * The proxy extension must be a BAceProxyExt, otherwise the cast throws ClassCastException.
   */
  protected BAceProxyExt getAceProxyExt() { return (BAceProxyExt)getProxyExt(); }
}
