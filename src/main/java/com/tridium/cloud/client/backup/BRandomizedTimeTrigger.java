/*
 * Fires at a random time within each period of the chosen trigger mode. doCalculateRandomInterval
 * sets nextTrigger at a random offset from now below the mode's length, doScheduleEvent arms a
 * clock ticket that invokes execute at nextTrigger, and doExecute fires the trigger, moves
 * nextTrigger forward by whole periods and rearms. While the component is running, changing
 * triggerMode recomputes the random time and changing nextTrigger reschedules. The single ticket
 * field is shared by these steps and is always cancelled before a new one is set.
 */
package com.tridium.cloud.client.backup;

import java.util.concurrent.ThreadLocalRandom;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "triggerMode",
      type = "cloudBackup:RandomizedTimeTriggerMode",
      defaultValue = "BRandomizedTimeTriggerMode.manual",
      flags = 8
    ),
    @NiagaraProperty(
      name = "nextTrigger",
      type = "baja:AbsTime",
      defaultValue = "BAbsTime.DEFAULT",
      flags = 8
    ),
    @NiagaraProperty(
      name = "lastTrigger",
      type = "baja:AbsTime",
      defaultValue = "BAbsTime.DEFAULT",
      flags = 1
    )
  }
)
@NiagaraActions(
  {
    @NiagaraAction(name = "calculateRandomInterval", flags = 20),
    @NiagaraAction(name = "scheduleEvent", flags = 20),
    @NiagaraAction(name = "execute", flags = 20),
    @NiagaraAction(name = "fireTrigger", flags = 24)
  }
)
public final class BRandomizedTimeTrigger extends BComponent
{
  
  public static final Property triggerMode = newProperty(8, BRandomizedTimeTriggerMode.manual, null);
  
  public BRandomizedTimeTriggerMode getTriggerMode() { return (BRandomizedTimeTriggerMode)get(triggerMode); }
  
  public void setTriggerMode(BRandomizedTimeTriggerMode v) { set(triggerMode, v, null); }
  
  public static final Property nextTrigger = newProperty(8, BAbsTime.DEFAULT, null);
  
  public BAbsTime getNextTrigger() { return (BAbsTime)get(nextTrigger); }
  
  public void setNextTrigger(BAbsTime v) { set(nextTrigger, v, null); }
  
  public static final Property lastTrigger = newProperty(1, BAbsTime.DEFAULT, null);
  
  public BAbsTime getLastTrigger() { return (BAbsTime)get(lastTrigger); }
  
  public void setLastTrigger(BAbsTime v) { set(lastTrigger, v, null); }
  
  
  public static final Action calculateRandomInterval = newAction(20, null);
  
  public void calculateRandomInterval() {
    invoke(calculateRandomInterval, null, null);
  }
  
  public static final Action scheduleEvent = newAction(20, null);
  
  public void scheduleEvent() {
    invoke(scheduleEvent, null, null);
  }
  
  public static final Action execute = newAction(20, null);
  
  public void execute() {
    invoke(execute, null, null);
  }
  
  public static final Action fireTrigger = newAction(24, null);
  
  public void fireTrigger() {
    invoke(fireTrigger, null, null);
  }
  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRandomizedTimeTrigger.class);

  
  // Scheduling waits for steady state: if the station has already reached it, this schedules now,
  // and otherwise atSteadyState does.
  public void started() throws Exception
  {
    if (Sys.atSteadyState())
    {
      scheduleEvent();
    }
  }
  
  public void atSteadyState() throws Exception
  {
    scheduleEvent();
  }
  
  public void stopped() throws Exception
  {
    ticket.cancel();
  }
  
  // Setting nextTrigger from doCalculateRandomInterval also lands here and schedules, before its
  // direct doScheduleEvent call schedules again; each call cancels the previous ticket first, so
  // only one ticket stays active.
  public void changed(Property property, Context cx)
  {
    if (isRunning()) {
      if (((Object)property).equals(triggerMode)) {
        calculateRandomInterval();
      } else if (((Object)property).equals(nextTrigger)) {
        scheduleEvent();
      }
    }
  }
  
  
  public void doCalculateRandomInterval()
  {
    // A mode length of zero or less clears nextTrigger to DEFAULT; otherwise the offset is uniform
    // in [0, length), so a one-day mode could put the next trigger 7 hours after now.
    long bound = getTriggerMode().getMillis();
    if (bound > 0) {
      BRelTime interval = BRelTime.make(ThreadLocalRandom.current().nextLong(bound));
      BAbsTime next = BAbsTime.now().add(interval);
      setNextTrigger(next);
    } else {
      setNextTrigger(BAbsTime.DEFAULT);
    }
    doScheduleEvent();
  }
  
  public void doScheduleEvent()
  {
    ticket.cancel();
    // In manual mode or when the component is not running, only the cancelled ticket is left, so
    // nothing fires.
    if (isRunning() && !getTriggerMode().isManual()) {
      ticket = Clock.schedule(this, getNextTrigger(), execute, null);
    }
  }
  
  public void doExecute()
  {
    try
    {
      fireTrigger();
    }
    finally
    {
      // Runs even if fireTrigger throws, so the schedule keeps going; the do-while adds at least
      // one period and keeps adding until the time is not before now, which keeps the random time
      // of day: with a one-day mode, a trigger at 02:13 missed for three days moves to the next
      // 02:13 after now.
      long bound = getTriggerMode().getMillis();
      if (bound > 0)
      {
        BAbsTime now = BAbsTime.now();
        BRelTime interval = BRelTime.make(bound);
        BAbsTime next = getNextTrigger();
        do
        {
          next = next.add(interval);
        } while (next.isBefore(now));
        
        setNextTrigger(next);
      }
      
      doScheduleEvent();
    }
  }
  
  public void doFireTrigger()
  {
    // Firing only records the current time in lastTrigger.
    setLastTrigger(BAbsTime.now());
  }
  
  
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("Randomized Time Trigger");
    out.prop("Mode", getTriggerMode());
    out.prop("Next Trigger", getNextTrigger());
    out.prop("Last Trigger", getLastTrigger());
    out.prop("Ticket Expired", ticket.isExpired() ? "Yes" : "No");
    out.prop("Ticket", ticket);
    out.endProps();
    super.spy(out);
  }
  
  
  
  // Starts as the expired ticket, so stopped and doScheduleEvent can cancel it before anything has
  // been scheduled.
  private volatile Clock.Ticket ticket = Clock.expiredTicket;
}
