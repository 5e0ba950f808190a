/*
 * Stores incoming alarm records and passes them on to linked recipients. A routeAlarm action is
 * not run in place: post puts it on the alarm service's queue as an invocation. When that
 * invocation runs, doRouteAlarm fills in the record's priority, class name, time zone, ack
 * requirement and escalation facet. It then appends or updates the record in the alarm database
 * and fires the alarm topic, plus the escalation topics that are enabled and whose level the
 * record reaches. The changed callback keeps the count properties at zero or above and keeps flag
 * bit 8 of each escalation topic in step with its enable property.
 */
package javax.baja.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

/**
 * An alarm class stores alarms and routes them to linked recipients.
 */
public class BAlarmClass
  extends BComponent
{

///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  public final static Property ackRequired = newProperty(0, BAlarmTransitionBits.make(7), null);
  
  /**
   * doRouteAlarm tests these transition bits against the record's source state to decide whether
   * the record needs an acknowledgement.
   */
  public BAlarmTransitionBits getAckRequired() { return (BAlarmTransitionBits)get(ackRequired); }
  public void setAckRequired(BAlarmTransitionBits v) { set(ackRequired, v, null); }

  public final static Property priority = newProperty(0, BAlarmPriorities.DEFAULT, null);
  
  /**
   * doRouteAlarm maps the record's source state through these priorities and writes the result
   * into the record.
   */
  public BAlarmPriorities getPriority() { return (BAlarmPriorities)get(priority); }
  public void setPriority(BAlarmPriorities v) { set(priority, v, null); }
  
  /**
   * The alarm counts are never left negative: changed resets any negative value to zero.
   */
  public final static Property totalAlarmCount = newProperty(67, 0, null);
  
  public int getTotalAlarmCount() { return getInt(totalAlarmCount); }
  public void setTotalAlarmCount(int v) { setInt(totalAlarmCount, v, null); }
  
  public final static Property openAlarmCount = newProperty(67, 0, null);
  
  public int getOpenAlarmCount() { return getInt(openAlarmCount); }
  public void setOpenAlarmCount(int v) { setInt(openAlarmCount, v, null); }

  public final static Property inAlarmCount = newProperty(67, 0, null);

  public int getInAlarmCount() { return getInt(inAlarmCount); }
  public void setInAlarmCount(int v) { setInt(inAlarmCount, v, null); }

  public final static Property unackedAlarmCount = newProperty(67, 0, null);
  
  public int getUnackedAlarmCount() { return getInt(unackedAlarmCount); }
  public void setUnackedAlarmCount(int v) { setInt(unackedAlarmCount, v, null); }
  
  /**
   * doRouteAlarm updates this only for records whose isAlarm is true, so other transitions leave
   * the last alarm time unchanged.
   */
  public final static Property timeOfLastAlarm = newProperty(65, BAbsTime.DEFAULT, null);
  
  public BAbsTime getTimeOfLastAlarm() { return (BAbsTime)get(timeOfLastAlarm); }
  public void setTimeOfLastAlarm(BAbsTime v) { set(timeOfLastAlarm, v, null); }

  /**
   * doRouteAlarm checks this flag before firing escalatedAlarm1. Toggling it also sets or clears
   * flag bit 8 on that topic through changed.
   */
  public final static Property escalationLevel1Enabled = newProperty(0, false, null);

  public boolean getEscalationLevel1Enabled() { return getBoolean(escalationLevel1Enabled); }
  public void setEscalationLevel1Enabled(boolean b) { setBoolean(escalationLevel1Enabled, b, null); }

  /**
   * The default is 300000 ms, which is 5 minutes. The facets hide seconds and set a minimum of
   * 60000 ms, which is 1 minute.
   */
  public final static Property escalationLevel1Delay = newProperty(0, BRelTime.make(300000L),
      BFacets.make("showSeconds", BBoolean.FALSE, "min", BRelTime.make(60000L)));

  public BRelTime getEscalationLevel1Delay() { return (BRelTime)get(escalationLevel1Delay); }
  public void setEscalationLevel1Delay(BRelTime r) { set(escalationLevel1Delay, r, null); }

  public final static Property escalationLevel2Enabled = newProperty(0, false, null);

  public boolean getEscalationLevel2Enabled() { return getBoolean(escalationLevel2Enabled); }
  public void setEscalationLevel2Enabled(boolean b) { setBoolean(escalationLevel2Enabled, b, null); }

  /**
   * The default is 15 * 60000 = 900000 ms, which is 15 minutes, with a minimum of 120000 ms, which
   * is 2 minutes.
   */
  public final static Property escalationLevel2Delay = newProperty(0, BRelTime.make(15 * 60000L),
      BFacets.make("showSeconds", BBoolean.FALSE, "min", BRelTime.make(120000L)));

  public BRelTime getEscalationLevel2Delay() { return (BRelTime)get(escalationLevel2Delay); }
  public void setEscalationLevel2Delay(BRelTime r) { set(escalationLevel2Delay, r, null); }

  /** Slot for the property: escalationLevel3Enabled. */
  public final static Property escalationLevel3Enabled = newProperty(0, false, null);

  /** Get the {@code escalationLevel3Enabled} property. */
  public boolean getEscalationLevel3Enabled() { return getBoolean(escalationLevel3Enabled); }

  /** Set the {@code escalationLevel3Enabled} property. */
  public void setEscalationLevel3Enabled(boolean v) { setBoolean(escalationLevel3Enabled, v, null); }

  /** Slot for the property: escalationLevel3Delay. */
  public final static Property escalationLevel3Delay = newProperty(0, BRelTime.make(30 * 60000L),
      BFacets.make("showSeconds", BBoolean.FALSE, "min", BRelTime.make(180000L)));

  /** Get the {@code escalationLevel3Delay} property. */
  public BRelTime getEscalationLevel3Delay() { return (BRelTime)get(escalationLevel3Delay); }

  /** Set the {@code escalationLevel3Delay} property. */
  public void setEscalationLevel3Delay(BRelTime v) { set(escalationLevel3Delay, v, null); }

///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////

  public final static Action routeAlarm = newAction(20, new BAlarmRecord(), null);
  
  /**
   * Invoking this action goes through the post override below, so routing runs later from the
   * alarm service queue, not on the caller's thread.
   */
  public void routeAlarm(BAlarmRecord alarm) { invoke(routeAlarm, alarm, null); }

///////////////////////////////////////////////////////////////////////////
// BTopics
///////////////////////////////////////////////////////////////////////////
  
  public final static Topic alarm = newTopic(8, null);
  
  /**
   * doRouteAlarm fires this only after the record has been written to the database, so recipients
   * only see stored alarms.
   */
  public void fireAlarm(BAlarmRecord event) { fire(alarm, event, null); }
  /**
   * The three escalation topics are fired by doRouteAlarm. Each is gated by its own enable
   * property and by the record's "escalated" facet.
   */
  public final static Topic escalatedAlarm1 = newTopic(0, null);
  public void fireEscalatedAlarm1(BAlarmRecord alarm) { fire(escalatedAlarm1, alarm, null); }
  public final static Topic escalatedAlarm2 = newTopic(0, null);
  public void fireEscalatedAlarm2(BAlarmRecord alarm) { fire(escalatedAlarm2, alarm, null); }
  public final static Topic escalatedAlarm3 = newTopic(0, null);
  public void fireEscalatedAlarm3(BAlarmRecord alarm) { fire(escalatedAlarm3, alarm, null); }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmClass.class);

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  public final static Logger log = Logger.getLogger("alarm");
  
///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  public BAlarmClass()
  {
  }

///////////////////////////////////////////////////////////////////////////
// Component
///////////////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property property, Context context)
  {
    // The superclass runs first, before the count and escalation handling below.
    super.changed(property, context);
    
    // Ensure the counts are >= 0
    if ( property == totalAlarmCount ||
         property == openAlarmCount ||
         property == unackedAlarmCount ||
         property == inAlarmCount )
    {
      // Setting the property to 0 calls changed again for it. That call sees a value that is no
      // longer negative and stops, so a value of -3 ends up as 0 after one extra call.
      if ( getInt(property) < 0 ) setInt(property, 0, null);
    }
    else if (property == escalationLevel1Enabled)
    {
      // Enabling sets bit 8 in the escalatedAlarm1 topic's flags and disabling clears it; other
      // flag bits are kept. Levels 2 and 3 below follow the same pattern.
      if (getEscalationLevel1Enabled())
      {
        int f = getFlags(escalatedAlarm1);
        f |= 8;
        setFlags(escalatedAlarm1, f);
      }
      else
      {
        int f = getFlags(escalatedAlarm1);
        f &= ~8;
        setFlags(escalatedAlarm1, f);
      }
    }
    else if (property == escalationLevel2Enabled)
    {
      if (getEscalationLevel2Enabled())
      {
        int f = getFlags(escalatedAlarm2);
        f |= 8;
        setFlags(escalatedAlarm2, f);
      }
      else
      {
        int f = getFlags(escalatedAlarm2);
        f &= ~8;
        setFlags(escalatedAlarm2, f);
      }
    }
    else if (property == escalationLevel3Enabled)
    {
      if (getEscalationLevel3Enabled())
      {
        int f = getFlags(escalatedAlarm3);
        f |= 8;
        setFlags(escalatedAlarm3, f);
      }
      else
      {
        int f = getFlags(escalatedAlarm3);
        f &= ~8;
        setFlags(escalatedAlarm3, f);
      }
    }
  }

  /**
   * Nothing happens at start; the alarm service is looked up only on first use, through
   * getAlarmService.
   */
  public void started()
  { 
  }
  
/**
 * Post the routeAlarm action to the alarm service's queue.
 * @param action The action to invoke.
 * @param arg The argument for the action.
 * @param cx The context for the action.
 * @return An invocation transaction for the background job, or null.
 */
  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Only routeAlarm is diverted to the alarm service queue; every other action goes through the
    // default post.
    if (action == routeAlarm)
    {
      Queue q = (Queue) Sys.getService(BAlarmService.TYPE).fw(601);
      // The invocation holds this class, the action, the record and the context, so the queued job
      // can later run the routing against this component.
      AlarmClassRouteAlarmInvocation inv = AlarmClassRouteAlarmInvocation.make(this, action, (BAlarmRecord)arg, cx);
      q.enqueue(inv);  
      // The queued invocation is returned to the caller as its future.
      return action == routeAlarm ? inv : null;  
    }
    return super.post(action, arg, cx);
  }

  /**
   * Only in AlarmClassFolders.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // An alarm class may only be placed under a parent that implements BIAlarmClassFolder.
    return parent instanceof BIAlarmClassFolder;
  }
  
///////////////////////////////////////////////////////////////////////////
// Services
///////////////////////////////////////////////////////////////////////////
  
/**
 * Store the alarm and route it to the recipients.
 */   
  public void doRouteAlarm(BAlarmRecord alarmRecord)
  {      
    try
    {
      // A class that is not running drops the record without storing or firing it.
      if (!isRunning()) return;
      BSourceState newState = alarmRecord.getSourceState();

      alarmRecord.setPriority(getPriority().getPriority(newState));
      alarmRecord.setAlarmClass(getName());
      // The local time zone is added only when the record has none, so a time zone set by the
      // source is kept.
      if (alarmRecord.getAlarmData().get("TimeZone") == null)
      {
        BTimeZone ref = BTimeZone.getLocal();
        alarmRecord.setAlarmData(BFacets.make(alarmRecord.getAlarmData(), "TimeZone", ref));
      }
      // The record needs an ack when the class's ackRequired bits include its new source state.
      alarmRecord.setAckRequired(getAckRequired().includes(newState));
      //set normal state ack - alert state on return to normal when alert is acked
      if (alarmRecord.getSourceState() == BSourceState.alert &&
          alarmRecord.getAckState() == BAckState.acked)
      {
        // An acked alert is stored as a return to normal, with alert recorded as the transition.
        alarmRecord.setSourceState(BSourceState.normal);
        alarmRecord.setAlarmTransition(BSourceState.alert);
      }
      // Add field to escalated alarm data facet
      if (alarmRecord.getAlarmData().get(ESCALATED) == null)
      {
        // Adding an empty "escalated" facet means the lookup after storing always finds a value.
        // An empty value matches no level, so no escalation topic fires.
        alarmRecord.addAlarmFacet(ESCALATED, BString.make(""));
      }

      // Write the alarm to the DB
      alarmRecord.setLastUpdate(BAbsTime.now());
      
      // The service is looked up once and cached in alarmService.
      BAlarmService as = getAlarmService();
      try
      {
        // Open a connection for this alarm and close it once done.
        try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
        {
          // The record's uuid decides the operation: a record not yet in the database is appended,
          // and one already there is updated. The try-with-resources block closes the connection
          // either way.
          if (conn.getRecord(alarmRecord.getUuid()) == null)
          {
            conn.append(alarmRecord);
          }
          else
          {
            conn.update(alarmRecord);
          }
        }
      }
      catch(Exception err)
      {
        log.log(Level.SEVERE, "Cannot write alarm.", err);
        // Any write failure is logged and rethrown as AlarmException, so the record is neither
        // stored nor fired.
        throw new AlarmException("Cannot write alarm", err);
      }
      
      // The level check avoids building the log string when fine logging is off.
      if (log.isLoggable(Level.FINE))
        log.fine("BAlarmClass: " + getName() + " stored alarm.timestamp: " + alarmRecord.getTimestamp());
      
      // Record the time of the last alarm
      if (alarmRecord.isAlarm())
        setTimeOfLastAlarm(alarmRecord.getTimestamp());
      
      // Re-fire the alarm out so others get it
      fireAlarm(alarmRecord);
      BString escalatedLevel = (BString)alarmRecord.getAlarmData().get(ESCALATED);

      // "level1" alarms
      if (escalatedLevel != null)
      {
        // Levels add up: a higher level also fires every lower enabled topic. For example, a
        // record at "level2", with levels 1 and 3 enabled and level 2 disabled, fires only
        // escalatedAlarm1.
        if ((getEscalationLevel1Enabled() &&
           (escalatedLevel.equals(BString.make(LEVEL_1)) || 
            escalatedLevel.equals(BString.make(LEVEL_2)) ||
            escalatedLevel.equals(BString.make(LEVEL_3)))))
        {
          fireEscalatedAlarm1(alarmRecord);
        }
  
        // "level2" alarms
        if ((getEscalationLevel2Enabled() &&
            (escalatedLevel.equals(BString.make(LEVEL_2)) ||
            escalatedLevel.equals(BString.make(LEVEL_3)))))
        {
          //Don't fire the level 2 alarms if escalation level 2 is disabled.
          fireEscalatedAlarm2(alarmRecord);  
        }

        // "level3" alarms
        if ((getEscalationLevel3Enabled() &&
            (escalatedLevel.equals(BString.make(LEVEL_3)))))
        {
          //Don't fire the level 3 alarms if escalation level 3 is disabled.
          fireEscalatedAlarm3(alarmRecord);
        }
      }
    }
    catch (ServiceNotFoundException e)
    {
      // A missing alarm service is logged, not rethrown, so the action ends quietly.
      log.log(Level.SEVERE, "Alarm service not found", e);
    }
  }
  
///////////////////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    // The display name for the given context is used as the string form.
    return getDisplayName(cx);
  }
  
///////////////////////////////////////////////////////////////////////////
// Private
///////////////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  /**
   * The icon is shared by all alarm classes.
   */
  private static final BIcon icon =  BIcon.std("alarm/alarmClass.png");

  /**
   * The first call caches the service in alarmService; later calls reuse it without another
   * service lookup.
   */
  protected BAlarmService getAlarmService()
  {
    if (alarmService == null) 
      alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    return alarmService;
  }
  
  BAlarmService alarmService;

  ////////////////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////////////////

  public static final String ESCALATED = "escalated";
  /**
   * These are the values that doRouteAlarm compares against the record's "escalated" facet.
   */
  public static final String LEVEL_1 = "level1";
  public static final String LEVEL_2 = "level2";
  public static final String LEVEL_3 = "level3";
}
