package com.tridium.ace.point;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVoidActionPoint acts as a wrapper for an action without a parameter
 * defined by an ACE device.
 */
@NiagaraType
@NiagaraAction(name="invoke")
public class BVoidActionPoint extends BActionPoint
{
  public static final Action invoke = newAction(0, null);
  public void invoke() { invoke(invoke, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVoidActionPoint.class);

  public void doInvoke()
    throws Exception
  {
    // Sends an invoke with no parameter; the error flag returned is ignored.
    getAceProxyExt().invokeProxyAction();
  }

}
