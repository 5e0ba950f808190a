// Stand-in for the ndio driver's counter rate calculations (com.tridium.ndio.type): every interval
// the counter's rate is the counts of the interval times the scale.
package com.tridium.ndio.type;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFixedWindowRateType extends BAbstractRateType
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFixedWindowRateType.class);

  /** Invokes the counter's recalculateRate action every interval. */
  public void initType()
  {
    cleanupType();
    if (getParent() instanceof BComponent && ((BComponent)getParent()).getAction("recalculateRate") != null && getInterval().getMillis() > 0)
      ticket = Clock.schedulePeriodically((BComponent)getParent(), getInterval(), ((BComponent)getParent()).getAction("recalculateRate"), null);
  }

  public void cleanupType()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public void resetRate() { last = -1; }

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
