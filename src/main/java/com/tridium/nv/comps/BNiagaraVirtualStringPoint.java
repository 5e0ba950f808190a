/*
 * Exposes the status values of a remote string point through the control point base, supplying the
 * concrete string status type.
 */
package com.tridium.nv.comps;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a string control point.
 */
public class BNiagaraVirtualStringPoint extends BNiagaraVirtualControlPoint
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStringPoint.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  @Override
  protected final BStatusValue getVirtualStatusValue(String propName)
  {
    Property outProp = getFormatPropertyByName(propName);

    // An unresolved property yields a new default BStatusString instead of null, so getStatus and
    // the level lookups still get a value.
    if (outProp == null)
    {
      return new BStatusString();
    }

    return (BStatusValue) this.get(outProp);
  }
}
