/*
 * Defines an action, with no parameter and no return value, that asks the oBIX proxy extension of
 * the control point holding it to update. invoke ignores its target and argument, and finds the
 * extension through the action's own parent.
 */
package com.tridium.obix.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Action that forces an update of the parent point's oBIX proxy extension.
 */
public class BObixForceUpdate
  extends BAction
{

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixForceUpdate.class);

  public BValue getParameterDefault() { return null; }
  public Type getParameterType() { return null; }

  public Type getReturnType() { return null; }
  public BValue invoke(BComponent target, BValue arg)
    throws Exception
  {
    BObixProxyExt ext = ext();
    if (ext != null)
      ext.forceUpdate();
    return null;
  }

  /**
   * Returns null when the parent is not a control point or its proxy extension is not an oBIX one,
   * so invoke then does nothing.
   */
  private BObixProxyExt ext()
  {
    BValue parent = getParent();

    if (parent instanceof BControlPoint)
    {
      BControlPoint pt = (BControlPoint)parent;
      BComponent ext = pt.getProxyExt();

      if (ext instanceof BObixProxyExt)
      {
        return (BObixProxyExt)ext;
      }
    }
    return null;
  }
}
