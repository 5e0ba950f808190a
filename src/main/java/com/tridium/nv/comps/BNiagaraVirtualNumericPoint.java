package com.tridium.nv.comps;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a numeric control point.
 */
public class BNiagaraVirtualNumericPoint extends BNiagaraVirtualControlPoint implements BINumeric
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericPoint.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /**
   * @return My proxied double value, or 0.0 if not available
   */
  public final double getNumeric()
  {
    BStatusNumeric val = (BStatusNumeric) getVirtualStatusValue("out");
    if (val == null)
    {
      return 0.0;
    }
    return val.getNumeric();

  }

  /**
   * @return The facets from the facets property
   */
  public final BFacets getNumericFacets()
  {
    return getFacets();
  }
  
  @Override
  protected final BStatusValue getVirtualStatusValue(String propName)
  {
    Property outProp = getFormatPropertyByName(propName);

    if (outProp == null)
    {
      return new BStatusNumeric();
    }

    return (BStatusValue) this.get(outProp);
  }


}
