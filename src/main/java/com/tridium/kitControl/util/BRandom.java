/*
 * Generates a numeric point whose output is a fresh random value each time a periodic clock ticket
 * fires the point's execute action. started schedules the ticket, changed reschedules it when
 * updateInterval changes, and stopped cancels it; initTimer holds the single ticket these share.
 */
package com.tridium.kitControl.util;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRandom extends BNumericPoint
{
  public static final Property multiplier = newProperty(0, 1.0d, null);
  public double getMultiplier() { return getDouble(multiplier); }
  public void setMultiplier(double v) { setDouble(multiplier, v, null); }
  public static final Property offset = newProperty(0, 50.0, null);
  public double getOffset() { return getDouble(offset); }
  public void setOffset(double v) { setDouble(offset, v, null); }
  public static final Property updateInterval = newProperty(0, BRelTime.make(1000L), null);
  public BRelTime getUpdateInterval() { return (BRelTime)get(updateInterval); }
  public void setUpdateInterval(BRelTime v) { set(updateInterval, v, null); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRandom.class);

  @Override
  public void started()
    throws Exception
  {
    super.started();
    initTimer();
  }

  @Override
  public void stopped()
    throws Exception
  {
    // The ticket stays null if the timer was never scheduled.
    if (ticket != null)
    {
      ticket.cancel();
    }
    super.stopped();
  }

  private void initTimer()
  {
    // Cancelling first keeps at most one periodic timer alive when rescheduling.
    if (ticket != null)
    {
      ticket.cancel();
    }
    ticket = Clock.schedulePeriodically(this, getUpdateInterval(), execute, null);
  }
  
  @Override
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);

    if (prop == updateInterval)
    {
      // Intervals below 1000 ms are raised to 1000 ms; that set fires changed again, which then
      // reschedules with the clamped value.
      if (getUpdateInterval().getMillis() < 1000)
      {
        setUpdateInterval(BRelTime.make(1000L));
      }

      // While not running, nothing is scheduled here; started schedules the timer later.
      if (isRunning())
      {
        initTimer();
      }
    }
  }
  
  @Override
  public void onExecute(BStatusValue statusValue, Context context)
  { 
    double multiplier   = getMultiplier();
    double offset       = getOffset();
    // Math.random yields [0, 1), so multiplier 1 and offset 50 give a value in [50, 51).
    double value        = (Math.random() * multiplier) + offset;
    ((BStatusNumeric)statusValue).setValue(value);
  }

  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std("control/util/sine.png"); 
  
  private long start;
  private Clock.Ticket ticket;

}
