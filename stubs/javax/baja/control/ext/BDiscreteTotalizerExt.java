// Stand-in for the framework's control points (javax.baja.control.ext): counts the changes of state of
// its boolean point and totals the time the point is active.
package javax.baja.control.ext;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscreteTotalizerExt extends BPointExtension
{
  public static final Property changeOfStateCount = newProperty(Flags.READONLY, 0, null);
  public static final Property elapsedActiveTime = newProperty(Flags.READONLY, BRelTime.DEFAULT, null);

  public int getChangeOfStateCount() { return getInt(changeOfStateCount); }
  public void setChangeOfStateCount(int v) { setInt(changeOfStateCount, v, null); }
  public BRelTime getElapsedActiveTime() { return (BRelTime)get(elapsedActiveTime); }
  public void setElapsedActiveTime(BRelTime v) { set(elapsedActiveTime, v, null); }

  public void onExecute(BStatusValue out, Context cx)
  {
    if (!(out instanceof BStatusBoolean)) return;
    boolean active = ((BStatusBoolean)out).getValue();
    long now = Clock.ticks();
    if (lastActive && activeSince > 0) setElapsedActiveTime(getElapsedActiveTime().add(BRelTime.make(now - activeSince)));
    if (seen && active != lastActive) setChangeOfStateCount(getChangeOfStateCount() + 1);
    seen = true;
    lastActive = active;
    activeSince = active ? now : 0;
  }

  public static final Type TYPE = Sys.loadType(BDiscreteTotalizerExt.class);
  public Type getType() { return TYPE; }

  private boolean seen, lastActive;
  private long activeSince;
}
