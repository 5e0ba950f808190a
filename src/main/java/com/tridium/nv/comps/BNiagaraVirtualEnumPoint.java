package com.tridium.nv.comps;

import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents an enum control point.
 */
public class BNiagaraVirtualEnumPoint extends BNiagaraVirtualControlPoint implements BIEnum
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumPoint.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * @return My proxied enum value, or BDynamicEnum.DEFAULT if not available.
   */
  public final BEnum getEnum()
  {
    // The cast assumes the out slot holds a BStatusEnum; any other status type throws
    // ClassCastException.
    BStatusEnum val = (BStatusEnum) getVirtualStatusValue("out");
    if (val == null)
    {
      return BDynamicEnum.DEFAULT;
    }
    return val.getEnum();
  }

  /**
   * @return The facets from the facets property
   */
  public final BFacets getEnumFacets()
  {
    return getFacets();
  }

  @Override
  protected final BStatusValue getVirtualStatusValue(String propName)
  {
    Property outProp = getFormatPropertyByName(propName);

    if (outProp == null)
    {
      // A missing slot yields a default BStatusEnum, so getEnum returns that default instead of
      // BDynamicEnum.DEFAULT.
      return new BStatusEnum();
    }

    return (BStatusValue) this.get(outProp);
  }

}
