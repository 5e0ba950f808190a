package com.tridium.nd.point;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tuning policy for Niagara proxy points.
 */
public class BNiagaraTuningPolicy
    extends BTuningPolicy
{
  ///////////////////////////////////////////////////////////////
  // Property
  ///////////////////////////////////////////////////////////////

  /**
   * Specifies the minimum write time for this proxy point.
   * The default value is zero.
   *
   * @see #maxWriteTime
   * @see #writeOnStart
   * @see #writeOnEnabled
   * @see #writeOnUp
   */
  public static final Property minWriteTime = newProperty(4, BRelTime.make(0));

  /**
   * Specifies the maximum write time for this proxy point.
   * The default value is zero.
   *
   * @see #minWriteTime
   * @see #writeOnStart
   * @see #writeOnEnabled
   * @see #writeOnUp
   */
  public static final Property maxWriteTime = newProperty(4, BRelTime.make(0));

  /**
   * Specifies whether to write the proxy point on start up.
   *
   * @see #minWriteTime
   * @see #maxWriteTime
   * @see #writeOnEnabled
   * @see #writeOnUp
   */
  public static final Property writeOnStart = newProperty(4, false);

  /**
   * Specifies whether to write the proxy point when enabled.
   *
   * @see #minWriteTime
   * @see #maxWriteTime
   * @see #writeOnStart
   * @see #writeOnUp
   */
  public static final Property writeOnEnabled = newProperty(4, false);

  /**
   * Specifies whether to write the proxy point when ok status is
   * reached.
   *
   * @see #minWriteTime
   * @see #maxWriteTime
   * @see #writeOnStart
   * @see #writeOnEnabled
   */
  public static final Property writeOnUp = newProperty(4, false);

  /**
   * Minimum time between message pushes.
   */
  public static final BRelTime MIN_SEND_TIME_DEFAULT = BRelTime.make(1000); // 1 second
  /**
   * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000. BRelTime.make takes milliseconds, so
   * the one-second minimum is 1000.
   */
  public static final BRelTime MAX_SEND_TIME_DEFAULT = BRelTime.make(15 * 60 * 1000); // 15 minutes
  /**
   * Unlike the inherited write-time slots, this one carries a null facets argument, and its
   * default is the shared MIN_SEND_TIME_DEFAULT instance.
   */
  public static final Property minUpdateTime = newProperty(0, MIN_SEND_TIME_DEFAULT, null);

  /**
   * Returns the stored slot value, cast to BRelTime because the slot was created with a BRelTime
   * default.
   */
  public BRelTime getMinUpdateTime() {
    return (BRelTime) get(minUpdateTime);
  }

  /**
   * Passes a null context to set, so the change is made without any caller context attached.
   */
  public void setMinUpdateTime(BRelTime v) {
    set(minUpdateTime, v, null);
  }

  /**
   * Maximum time between message pushes.
   */
  public static final Property maxUpdateTime = newProperty(0, MAX_SEND_TIME_DEFAULT, null);

  /**
   * Returns the stored slot value, cast to BRelTime because the slot default is
   * MAX_SEND_TIME_DEFAULT.
   */
  public BRelTime getMaxUpdateTime() {
    return (BRelTime) get(maxUpdateTime);
  }

  /**
   * Nothing here compares this against the minimum, so a maximum below the minimum can be stored.
   */
  public void setMaxUpdateTime(BRelTime v) {
    set(maxUpdateTime, v, null);
  }

  /**
   * Get the BNiagaraTuningPolicy type
   */
  @Override
  public Type getType()
  {
    // TYPE is declared below this method, but getType runs only on instances, after static
    // initialization has finished.
    return TYPE;
  }

  // Type of the component
  public static final Type TYPE = Sys.loadType(BNiagaraTuningPolicy.class);
}
