package com.tridium.seriestransform.interval;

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
 * Holds the quantization interval as a length plus a named kind; the cursor reads both once when
 * it is built.
 */
@NiagaraType
@NiagaraProperties({
// The interval length; the one-second minimum matches the cursor, which treats a custom interval
// under one second as undefined and falls back to an estimated interval.
@NiagaraProperty(
  name = "time",
  type = "BRelTime",
  defaultValue = "BRelTime.DEFAULT",
  facets = {
    @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(1)")
  }
),
@NiagaraProperty(
  name = "desc",
  type = "BSeriesIntervalEnum",
  defaultValue = "BSeriesIntervalEnum.auto"
)
})
public final class BSeriesInterval
  extends BComponent
{
//region Property
  //region Property "time"
  /**
   * Slot for the {@code time} property.
   *
   * @see com.tridium.seriestransform.interval.BSeriesInterval#getTime
   * @see com.tridium.seriestransform.interval.BSeriesInterval#setTime
   */
  public static final Property time =
      newProperty(
          0,
          BRelTime.DEFAULT,
          BFacets.make("min", BRelTime.makeSeconds(1)));

  /**
   * Get the {@code time} property.
   *
   * @see com.tridium.seriestransform.interval.BSeriesInterval#time
   */
  public BRelTime getTime()
  {
    return (BRelTime)get(time);
  }

  /**
   * Set the {@code time} property.
   *
   * @see com.tridium.seriestransform.interval.BSeriesInterval#time
   */
  public void setTime(BRelTime v)
  {
    set(time, v, null);
  }

  //endregion

  //region Property "desc"
  /**
   * Slot for the {@code desc} property.
   *
   * @see com.tridium.seriestransform.interval.BSeriesInterval#getDesc
   * @see com.tridium.seriestransform.interval.BSeriesInterval#setDesc
   */
  public static final Property desc =
      newProperty(
          0,
          BSeriesIntervalEnum.auto,
          null);

  /**
   * Get the {@code desc} property.
   *
   * @see com.tridium.seriestransform.interval.BSeriesInterval#desc
   */
  public BSeriesIntervalEnum getDesc()
  {
    return (BSeriesIntervalEnum)get(desc);
  }

  /**
   * Set the {@code desc} property.
   *
   * @see com.tridium.seriestransform.interval.BSeriesInterval#desc
   */
  public void setDesc(BSeriesIntervalEnum v)
  {
    set(desc, v, null);
  }

  //endregion

  //endregion Property

  //region Type
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSeriesInterval.class);
  //endregion Type

  //region Object
  @Override 
  public synchronized boolean equivalent(Object obj)
  {
    // Compares by value rather than identity, so two separate components with the same settings
    // count as equivalent.
    if (!(obj instanceof BSeriesInterval))
      return false;
    
    final BSeriesInterval arg = (BSeriesInterval)obj;
    
    final BRelTime argTime = arg.getTime();
    final BRelTime srcTime = getTime();
    final BSeriesIntervalEnum argDesc = arg.getDesc();
    final BSeriesIntervalEnum srcDesc = getDesc();
    
    // Descriptors are compared by ordinal, so only the kind matters, not the instance.
    return     argTime.equals(srcTime)
           && (argDesc.getOrdinal() == srcDesc.getOrdinal());
  }
  //endregion Object
}
