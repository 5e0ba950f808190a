package com.tridium.nrio.types;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTriggerRateType computes the rate only when the counter's recalculateRate is invoked (by a
 * link or by hand): the counts since the last trigger per minute, times the scale.
 */
@NiagaraType
public class BTriggerRateType
  extends BAbstractRateType
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerRateType.class);

  public void resetRate()
  {
    lastTicks = -1;
  }

  public BStatusNumeric calculateRate(long total)
  {
    long now = Clock.ticks();
    long prevTotal = lastTotal, prevTicks = lastTicks;
    lastTotal = total;
    lastTicks = now;
    if (prevTicks < 0 || total < prevTotal || now <= prevTicks) return null;
    return new BStatusNumeric((total - prevTotal) * 60000d / (now - prevTicks) * getScale());
  }

  private long lastTotal;
  private long lastTicks = -1;
}
