/*
 * Defines an action on a control point that runs a remote oBIX operation at its href. It uses the
 * oBIX client of the point's BObixProxyExt. The parameter and return types are stored as type
 * specs, and a NULL spec means no parameter or no return value. invoke converts the argument with
 * the extension's device facets, posts it to the href and converts the reply back to a Baja value.
 */
package com.tridium.obix.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.obix.driver.BObixClient;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

import obix.Obj;
import obix.Uri;

/**
 * Action that invokes an oBIX operation on behalf of the parent point.
 */
public class BObixProxyAction
  extends BAction
{
  public static final Property href = newProperty(0, "", null);

  public String getHref()
  {
    return getString(href);
  }

  public void setHref(String v)
  {
    setString(href, v, null);
  }

  /**
   * Type of the action argument; BTypeSpec.NULL makes getParameterType return null.
   */
  public static final Property inTypeSpec = newProperty(0, BTypeSpec.NULL, null);

  public BTypeSpec getInTypeSpec()
  {
    return (BTypeSpec)get(inTypeSpec);
  }

  public void setInTypeSpec(BTypeSpec v)
  {
    set(inTypeSpec, v, null);
  }

  public static final Property outTypeSpec = newProperty(0, BTypeSpec.NULL, null);

  public BTypeSpec getOutTypeSpec()
  {
    return (BTypeSpec)get(outTypeSpec);
  }

  public void setOutTypeSpec(BTypeSpec v)
  {
    set(outTypeSpec, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BObixProxyAction.class);

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  public BObixProxyAction()
  {
  }
  
  /**
   * A null in or out type leaves that spec at NULL, giving an action with no argument or no return
   * value.
   */
  public BObixProxyAction(String href, Type in, Type out)
  {
    setHref(href);
    if (in != null)
      setInTypeSpec(in.getTypeSpec());
    if (out != null)
      setOutTypeSpec(out.getTypeSpec());
  }
  
////////////////////////////////////////////////////////////////
// BAction
////////////////////////////////////////////////////////////////

  public BValue getParameterDefault()
  {
    Type paramType = getParameterType();
    // No parameter type means the action takes no argument, so there is no default.
    if (paramType == null)
      return null;
    if (paramType.is(BIEnum.TYPE))
    {
      // use the point's current out value as the default
      BControlPoint pt = (BControlPoint)getParent();
      BStatusValue sv = (BStatusValue)pt.get(pt.getOutProperty());
      // When the point's out value is a status enum, its enum becomes the default, so the dialog
      // opens on the current state.
      if (sv instanceof BStatusEnum)
      {
        return sv.getValueValue();
      }
      // otherwise use the first value in range as the default
      BObixProxyExt ext = ext();
      BFacets f = ext.getDeviceFacets();
      BEnumRange range = (BEnumRange)f.get("range");
      if (range != null)
      {
        // With range ordinals listed as {3, 5}, the default is the range entry for ordinal 3; an
        // empty range falls through.
        int[] ords = range.getOrdinals();
        if (ords.length > 0)
          return range.get(ords[0]);
      }
    }
    // Fallback for non-enum types, or for enums with no usable out value or range: a fresh
    // instance of the parameter type.
    return (BValue)paramType.getInstance();
  }

  public Type getParameterType()
  {
    BTypeSpec typeSpec = getInTypeSpec();
    if (typeSpec.isNull())  
      return null;
    return typeSpec.getResolvedType();
  }

  public Type getReturnType()
  {
    BTypeSpec typeSpec = getOutTypeSpec();
    if (typeSpec.isNull())  
      return null;
    return typeSpec.getResolvedType();
  }

  public BValue invoke(BComponent target, BValue arg)
    throws Exception
  {
    BObixProxyExt ext = ext();
    // When the action is not on a control point with an oBIX proxy extension, nothing is sent and
    // null is returned.
    if (ext == null)
      return null;
    BObixClient oc = ext.getObixClient();
    Obj o = oc.obixInvoke(new Uri(getHref()), oc.makeObj(arg, ext.getDeviceFacets()));
    // The reply object is turned into a simple value using the same device facets that were used
    // to encode the argument.
    return oc.makeSimple(o, ext.getDeviceFacets());
  }
      
  private BObixProxyExt ext()
  {
    BValue parent = getParent();
    if (parent instanceof BControlPoint)
    {
      BControlPoint pt = (BControlPoint)parent;
      BComponent ext = pt.getProxyExt();
      if (ext instanceof BObixProxyExt) {
        return (BObixProxyExt)ext;
      }
    }
    // The parent is not a control point, or its proxy extension is not an oBIX one.
    return null;
  }
}
