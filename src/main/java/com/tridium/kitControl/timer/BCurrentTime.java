/*
 * Publishes the wall-clock time on a repeating timer. started schedules a periodic Clock ticket
 * that invokes the hidden timerExpired action every updateTime. That action writes the current
 * time to out, which is displayed with the user-editable facets. Changing updateTime while running
 * cancels the ticket and schedules a new one, so only one ticket is kept.
 */
package com.tridium.kitControl.timer;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCurrentTime returns the current time and updates
 * at an interval according to updateTime.  The facets property
 * controls the facets used to format the output time.
 */
public class BCurrentTime
  extends BComponent 
{ 

  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  /**
   * Formatting facets applied to out through getSlotFacets. By default the date, time and seconds
   * are shown.
   */
  public static final Property facets = newProperty(0, 
    BFacets.make("showDate", BBoolean.make(true), 
                 "showTime", BBoolean.make(true), 
                 "showSeconds", BBoolean.make(true)), 
    null);

  public BRelTime getUpdateTime() { return (BRelTime)get(updateTime); }
  public void setUpdateTime(BRelTime v) { set(updateTime, v, null); }

  /**
   * Period between updates, 500 ms by default. Its own facets ask editors to show milliseconds.
   */
  public static final Property updateTime = newProperty(
    0, 
    BRelTime.make(500), 
    BFacets.make("showMilliseconds", true)
  );

  public BAbsTime getOut() { return (BAbsTime)get(out); }
  public void setOut(BAbsTime v) { set(out, v, null); }

  /**
   * Transient and read-only: written only by the timer, and not kept across restarts.
   */
  public static final Property out = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, BAbsTime.make(), null);

  public void timerExpired() { invoke(timerExpired, null, null); }

  /**
   * Hidden because it is the callback target of the periodic ticket, not a user command.
   */
  public static final Action timerExpired = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCurrentTime.class);

  public void started() { initTimer(); }

  protected void initTimer()
  { 
    // Cancels any existing ticket before scheduling, so rescheduling never leaves two timers
    // firing.
    if (ticket != null) ticket.cancel();
    ticket = Clock.schedulePeriodically(this, getUpdateTime(), timerExpired, null); 
  }

  public void changed(Property p, Context cx)
  {
    // Property changes made before the component is running are ignored here; started schedules
    // the timer then.
    if (!isRunning()) return; 
    
    // A new update period restarts the schedule. This path does not call super.changed.
    if (p.equals(updateTime))
      initTimer();
    else
      super.changed(p, cx);
  } 

  public void doTimerExpired()
  { 
    // Each tick overwrites out with the current time.
    setOut(BAbsTime.now()); 
  }

  public String toString(Context cx)
  { 
    return getOut().toString(cx);
  }

  public BFacets getSlotFacets(Slot slot)
  {
    // Only out uses the configurable facets, compared by identity with the property object.
    if (slot == out)
      return getFacets();
    else
      return super.getSlotFacets(slot);
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/trigger.png");

  boolean lastInput;
  /**
   * The active periodic schedule; it is null until the first initTimer call.
   */
  Clock.Ticket ticket;
}
