// Stand-in for the driver framework's ping monitor (javax.baja.driver.ping): while running and enabled,
// pings its pingables every pingFrequency; a ping that throws or leaves the health down is a failure.
package javax.baja.driver.ping;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingMonitor extends BComponent
{
  public static final Property pingEnabled = newProperty(0, true, null);
  public boolean getPingEnabled() { return getBoolean(pingEnabled); }
  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }

  public static final Property pingFrequency = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }
  public void setPingFrequency(BRelTime v) { set(pingFrequency, v, null); }

  /** Whether a failed ping raises an alarm. */
  public static final Property alarmOnFailure = newProperty(0, true, null);
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

  public static final Property startupAlarmDelay = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getStartupAlarmDelay() { return (BRelTime)get(startupAlarmDelay); }

  public static final Action ping = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingMonitor.class);

  /** What this monitor pings: its parent where that is pingable. */
  public BIPingable[] getPingables()
  {
    return getParent() instanceof BIPingable ? new BIPingable[] { (BIPingable)getParent() } : new BIPingable[0];
  }

  public void doPing()
  {
    if (!getPingEnabled()) return;
    for (BIPingable p : getPingables())
    {
      try
      {
        p.doPing();
        if (p.getHealth().getDown()) pingFail(p); else pingOk(p);
      }
      catch (Exception e)
      {
        p.pingFail(String.valueOf(e.getMessage()));
        pingFail(p);
      }
    }
  }

  /** Called after a pingable's ping succeeded. */
  public void pingOk(BIPingable p) {}

  /** Called after a pingable's ping failed. */
  public void pingFail(BIPingable p) {}

  public void started() throws Exception { reschedule(); }
  public void stopped() throws Exception { if (ticket != null) ticket.cancel(); ticket = null; }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && (p == pingEnabled || p == pingFrequency)) reschedule();
  }

  private void reschedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = getPingEnabled() ? Clock.schedulePeriodically(this, getPingFrequency(), ping, null) : null;
  }

  private Clock.Ticket ticket;
}
