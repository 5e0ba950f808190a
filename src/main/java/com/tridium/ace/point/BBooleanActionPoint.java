/*
 * Exposes an invoke action with a boolean parameter and forwards it, wrapped as a status boolean,
 * to the proxy extension's parameterised invokeProxyAction, which packs it according to dataType.
 */
package com.tridium.ace.point;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanActionPoint acts as a wrapper for an action with a boolean
 * parameter defined by an ACE device.
 */
@NiagaraType
@NiagaraAction(name="invoke", parameterType="BBoolean", defaultValue="BBoolean.DEFAULT")
public class BBooleanActionPoint extends BActionPoint
{
  public static final Action invoke = newAction(0, BBoolean.DEFAULT, null);
  public void invoke(BBoolean parameter) { invoke(invoke, parameter, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanActionPoint.class);

  public void doInvoke(BBoolean param)
    throws Exception
  {
    // The error flag returned by invokeProxyAction is not used here.
    getAceProxyExt().invokeProxyAction(new BStatusBoolean(param.getBoolean()));
  }

}
