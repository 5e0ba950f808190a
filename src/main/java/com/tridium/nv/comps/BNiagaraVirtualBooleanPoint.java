package com.tridium.nv.comps;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a Boolean control point.
 */
public class BNiagaraVirtualBooleanPoint extends BNiagaraVirtualControlPoint implements BIBoolean
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualBooleanPoint.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * @return True if the proxied component's out slot is true, false if not, or if not available
   */
  public final boolean getBoolean()
  {
    // The cast assumes the out slot holds a BStatusBoolean; a slot of another status type throws
    // ClassCastException here.
    BStatusBoolean val = (BStatusBoolean) getVirtualStatusValue("out");
    // The subclass override returns a fresh BStatusBoolean when the slot is unresolved, so this
    // branch only fires if the slot value itself is null.
    if (val == null)
    {
      return false;
    }
    return val.getBoolean();
  }

  /**
   * @return The facets from the facets property
   */
  public final BFacets getBooleanFacets()
  {
    return getFacets();
  }

  /**
   * @return The proxied value as an enum, or BBoolean.FALSE if not available
   */
  public final BEnum getEnum()
  {
    BStatusBoolean val = (BStatusBoolean) getVirtualStatusValue("out");
    if (val == null)
    {
      return BBoolean.FALSE;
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
      // A missing slot yields a default status value rather than null, so callers still get an ok,
      // default-valued reading.
      return new BStatusBoolean();
    }

    return (BStatusValue) this.get(outProp);
  }
}
