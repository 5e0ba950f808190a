package com.tridium.nv.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BVirtualAction
  extends BAction
{
////////////////////////////////////////////////////////////////
// Property "paramTypeSpec"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>paramTypeSpec</code> property.
   * @see #getParamTypeSpec
   * @see #setParamTypeSpec
   */
  public static final Property paramTypeSpec = newProperty(0, BTypeSpec.NULL, null);
  
  /**
   * Get the <code>paramTypeSpec</code> property.
   * @see #paramTypeSpec
   */
  public BTypeSpec getParamTypeSpec() { return (BTypeSpec)get(paramTypeSpec); }
  
  /**
   * Set the <code>paramTypeSpec</code> property.
   * @see #paramTypeSpec
   */
  public void setParamTypeSpec(BTypeSpec v) { set(paramTypeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Property "returnTypeSpec"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>returnTypeSpec</code> property.
   * @see #getReturnTypeSpec
   * @see #setReturnTypeSpec
   */
  public static final Property returnTypeSpec = newProperty(0, BTypeSpec.NULL, null);
  
  /**
   * Get the <code>returnTypeSpec</code> property.
   * @see #returnTypeSpec
   */
  public BTypeSpec getReturnTypeSpec() { return (BTypeSpec)get(returnTypeSpec); }
  
  /**
   * Set the <code>returnTypeSpec</code> property.
   * @see #returnTypeSpec
   */
  public void setReturnTypeSpec(BTypeSpec v) { set(returnTypeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>facets</code> property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.DEFAULT, null);
  
  /**
   * Get the <code>facets</code> property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }
  
  /**
   * Set the <code>facets</code> property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualAction.class);

  private final String name;
  private final String display;
  private final int flags;

  /**
   * Null types leave the matching type spec as BTypeSpec.NULL, which the getters report as null.
   */
  public BVirtualAction(String name, String display, Type retType, Type argType, int flags, BFacets facets)
  {
    this.name = name;
    this.flags = flags;
    this.display = display;

    if (retType != null)
      setReturnTypeSpec(retType.getTypeSpec());
    if (argType != null)
      setParamTypeSpec(argType.getTypeSpec());
    setFacets(facets);
  }

  /**
   * No-argument form gives a placeholder named "unsupported" with no flags.
   */
  public BVirtualAction() { name = "unsupported"; display = name;  flags = 0;  }

  public Type getReturnType()
  {
    BTypeSpec spec = getReturnTypeSpec();
    if (spec.isNull())
      return null;
    return spec.getResolvedType();
  }

  public Type getParameterType()
  {
    BTypeSpec spec = getParamTypeSpec();
    if (spec.isNull())
      return null;
    return spec.getResolvedType();
  }

  /**
   * Returns null when the action takes no parameter. A default from the proxy action parent takes
   * precedence; failures there are swallowed so the local fallback is still tried.
   */
  public BValue getParameterDefault()
  {
    Type type = getParameterType();
    if (type == null)
      return null;

    try
    {
      IProxyActionParent parent = getProxyActionParent();
      if (parent != null)
        return parent.getProxyActionDefault(BString.make(getName()));
    }
    catch (Throwable t) {}

    // Without a usable proxy action parent, make a default
    // instance of the parameter type.
    try
    {
      // Abstract and interface types cannot be instantiated, so no default is offered.
      if (type.isAbstract() || type.isInterface())
        return null;
      return (BValue)type.getInstance();
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  /**
   * Invoke the action through its proxy action parent.
   * Returns null when there is no such parent.
   */
  public BValue invoke(BComponent invokedBy, BValue argument)
    throws Exception
  {
    IProxyActionParent parent = getProxyActionParent();
    if (parent == null)
      return null;

    return parent.invokeAction(this, argument);
  }

  /**
   * When the action sits on a control point, the point's proxy ext is checked rather than the
   * point itself.
   */
  public IProxyActionParent getProxyActionParent()
  {
    BValue parent = getParent();
    if (parent instanceof BControlPoint)
    {
      BControlPoint pt = (BControlPoint)parent;
      BAbstractProxyExt proxyExt = pt.getProxyExt();
      if (proxyExt instanceof IProxyActionParent)
        return (IProxyActionParent) proxyExt;
    }
    else if (parent instanceof IProxyActionParent)
      return (IProxyActionParent) parent;

    return null;
  }

  public final String getProxyActionName()
  {
    return name;
  }

  public final String getProxyActionDisplayName()
  {
    return display;
  }

  public final int getProxyActionFlags()
  {
    return flags;
  }
}
