package com.tridium.seriestransform.rollup;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Rollup interval settings. Time is the interval length used when desc is custom, and desc selects
 * a fixed interval. The time facet sets a one second minimum, and RollupCursor refuses any time
 * below 1000 ms.
 */
@NiagaraType
@NiagaraProperties({
// @formatter:off
  @NiagaraProperty(name = "time", type = "BRelTime", defaultValue = "BRelTime.makeMinutes(1)", facets = { @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(1)") }),
  @NiagaraProperty(name = "desc", type = "BRollupIntervalEnum", defaultValue = "BRollupIntervalEnum.custom"),
// @formatter:on
})

public final class BRollupInterval extends BComponent
{
////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Property "time"

  /**
   * Slot for the {@code time} property.
   * @see #getTime
   * @see #setTime
   */
  public static final Property time = newProperty(0, BRelTime.makeMinutes(1), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));
  
  /**
   * Get the {@code time} property.
   * @see #time
   */
  public BRelTime getTime() { return (BRelTime)get(time); }
  
  /**
   * Set the {@code time} property.
   * @see #time
   */
  public void setTime(BRelTime v) { set(time, v, null); }

//endregion Property "time"

//region Property "desc"

  /**
   * Slot for the {@code desc} property.
   * @see #getDesc
   * @see #setDesc
   */
  public static final Property desc = newProperty(0, BRollupIntervalEnum.custom, null);
  
  /**
   * Get the {@code desc} property.
   * @see #desc
   */
  public BRollupIntervalEnum getDesc() { return (BRollupIntervalEnum)get(desc); }
  
  /**
   * Set the {@code desc} property.
   * @see #desc
   */
  public void setDesc(BRollupIntervalEnum v) { set(desc, v, null); }

//endregion Property "desc"

//region Type

  @Override
  public Type getType() { return TYPE; }

  // The type is loaded after both property slots are declared, because Sys.loadType reads the
  // slots of the class.
  public static final Type TYPE = Sys.loadType(BRollupInterval.class);

//endregion Type

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
