/*
 * Defines an action that sends an override value to a control point's proxy extension. The
 * parameter type comes from a configurable type spec, and a null spec means the action has no
 * parameter type or default. Facets come from the parent control point's out property. On invoke,
 * the target must be a control point with a BPupProxyExt, and the argument's type must match the
 * point's current value before setCvOverride is called.
 */
package com.tridium.aapup.point;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BCvOverrideAction extends BAction
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BTypeSpec getParameterTypeSpec() { return (BTypeSpec)get(parameterTypeSpec); }
  public void setParameterTypeSpec(BTypeSpec v) { set(parameterTypeSpec, v, null); }
  /**
   * Defaults to BTypeSpec.NULL, which makes both getParameterType and getParameterDefault return
   * null.
   */
  public static final Property parameterTypeSpec = newProperty(5, BTypeSpec.NULL, null);

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCvOverrideAction.class);

////////////////////////////////////////////////////////////////
// BAction
////////////////////////////////////////////////////////////////

  public Type getParameterType()
  {
      try
      {
          BTypeSpec typeSpec = getParameterTypeSpec();
          // A null spec is checked first so it is never resolved; the caller sees no parameter
          // type.
          if (typeSpec.isNull()) return null;
          return getParameterTypeSpec().getResolvedType();
      }
      catch (Exception e)
      {
          e.printStackTrace();
          return null;
      }
  }
  
  public BValue getParameterDefault()
  {
      try
      {
          BTypeSpec typeSpec = getParameterTypeSpec();
          if (typeSpec.isNull()) return null;
          // The default is a new instance of the resolved type, and any failure, including a
          // failed cast to BValue, gives null.
          return (BValue)getParameterTypeSpec().getResolvedType().getInstance();
      }
      catch (Throwable e)
      {
          e.printStackTrace();
          return null;
      }
  }
  
  public BFacets getFacets()
  {
      try {
        // A parent that is missing or is not a control point throws here and is caught, so
        // BFacets.NULL is returned.
        BControlPoint pt = (BControlPoint)getParent();
        return pt.getSlotFacets(pt.getOutProperty());
      } catch (Exception e) { return BFacets.NULL; }
  }

  public BValue invoke(BComponent target, BValue arg)
  {
    if (!(target instanceof BControlPoint)) throw new IllegalArgumentException("Setpoint cannot be invoked on "+target.getType());
    BControlPoint pt = (BControlPoint)target;
    
    Type t = pt.getProxyExt().getType();
    if (!t.is(BPupProxyExt.TYPE))
    {
      throw new IllegalArgumentException("Setpoint cannot be invoked on proxy point type "+t);
    }

    if (arg == null) throw new IllegalArgumentException("Setpoint requires a parameter for "+pt);
    // The check is against the type of the value now in the point's status, so the override
    // carries the same kind of value the point holds.
    if (!arg.getType().is(pt.getStatusValue().getValueValue().getType()))
    {
      throw new IllegalArgumentException("Invalid Setpoint parameter type "+arg.getType()+" for "+pt);
    }

    ((BPupProxyExt)pt.getProxyExt()).setCvOverride(arg, null);
    return BBoolean.TRUE;
  }

  public Type getReturnType() { return null; }
}
