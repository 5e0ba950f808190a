/*
 * Exposes an invoke action with a numeric parameter and forwards it, wrapped as a status numeric,
 * to the proxy extension's parameterised invokeProxyAction.
 */
package com.tridium.ace.point;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericActionPoint acts as a wrapper for an action with a numeric
 * parameter defined by an ACE device.
 */
@NiagaraType
@NiagaraAction(name="invoke", parameterType="BDouble", defaultValue="BDouble.DEFAULT")
public class BNumericActionPoint extends BActionPoint
{
  public static final Action invoke = newAction(0, BDouble.DEFAULT, null);
  public void invoke(BDouble parameter) { invoke(invoke, parameter, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericActionPoint.class);

  public void doInvoke(BDouble param)
    throws Exception
  {
    // getNumeric yields a double, so 3.5 arrives as BStatusNumeric 3.5 and is then packed by
    // BAcePrimitive.make according to dataType.
    getAceProxyExt().invokeProxyAction(new BStatusNumeric(param.getNumeric()));
  }

}
