package com.tridium.nrio.types;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFixedWindowRateType computes the rate at the end of each interval: the counts of the interval
 * times the scale.
 */
@NiagaraType
public class BFixedWindowRateType
  extends BAbstractRateType
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFixedWindowRateType.class);

  /** Recalculate the counter's rate every interval. */
  public void initType()
  {
    cleanupType();
    if (getParent() instanceof com.tridium.nrio.points.BNrioCounterInputProxyExt && getInterval().getMillis() > 0)
      ticket = Clock.schedulePeriodically(getCounterProxy(), getInterval(), com.tridium.nrio.points.BNrioCounterInputProxyExt.recalculateRate, null);
  }

  public void cleanupType()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public void resetRate()
  {
    last = -1;
  }

  /**
   * The counts since the last calculation times the scale; null for the first one.
   */
  public BStatusNumeric calculateRate(long total)
  {
    long prev = last;
    last = total;
    if (prev < 0 || total < prev) return null;
    return new BStatusNumeric((total - prev) * (double)getScale());
  }

  private long last = -1;
  private Clock.Ticket ticket;
}
