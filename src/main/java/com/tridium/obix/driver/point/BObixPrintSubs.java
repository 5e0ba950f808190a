/*
 * An action, allowed only under an oBIX point device extension, that calls that extension's
 * doPrintSubs. It takes no parameter and returns nothing.
 */
package com.tridium.obix.driver.point;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Action that prints the subscriptions of the parent oBIX point device extension.
 */
@NiagaraType
public class BObixPrintSubs
  extends BAction
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BObixPrintSubs.class);

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BObixPointDeviceExt;
  }

  public Type getParameterType() { return null; }
  public BValue getParameterDefault() { return null; }

  public BValue invoke(BComponent target, BValue arg)
    throws Exception
  {
    // This cast depends on isParentLegal having kept the action under a BObixPointDeviceExt.
    BObixPointDeviceExt pts = (BObixPointDeviceExt)getParent();
    pts.doPrintSubs();
    return null;
  }

  public Type getReturnType() { return null; }

}
