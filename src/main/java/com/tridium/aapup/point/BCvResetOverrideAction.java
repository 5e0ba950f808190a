/*
 * Defines a parameterless action that clears the CV override on a control point whose proxy
 * extension is a BPupProxyExt. It applies the same target and proxy-type checks as the override
 * action, but there is no argument type to check.
 */
package com.tridium.aapup.point;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCvResetOverrideAction extends BAction
{


////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCvResetOverrideAction.class);

////////////////////////////////////////////////////////////////
// BAction
////////////////////////////////////////////////////////////////

  public Type getParameterType() {  return null;   }
  /**
   * No parameter type or default is declared, so callers normally invoke this action with a null
   * arg.
   */
  public BValue getParameterDefault() {  return null; }
  public BFacets getFacets() { return BFacets.NULL; }

  public BValue invoke(BComponent target, BValue arg)
  {
    if (!(target instanceof BControlPoint)) throw new IllegalArgumentException("Setpoint cannot be invoked on "+target.getType());
    BControlPoint pt = (BControlPoint)target;
    
    Type t = pt.getProxyExt().getType();
    if (!t.is(BPupProxyExt.TYPE))
    {
      throw new IllegalArgumentException("Setpoint cannot be invoked on proxy point type "+t);
    }

    ((BPupProxyExt)pt.getProxyExt()).resetCvOverride(arg, null);
    return BBoolean.TRUE;
  }

  public Type getReturnType() { return null; }
}
