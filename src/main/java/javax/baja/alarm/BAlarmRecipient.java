package javax.baja.alarm;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BCompositeTopic;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;

/**
 * An alarm recipient is an object used to send notifications of alarms to
 * a particular output destination. BAlarmRecipients are used in the Alarm Subsystem as targets
 * for alarm messages propagated from AlarmClass objects.
 * Subclasses are responsible for routing or processing of alarm events as they see fit.
 */
public abstract class BAlarmRecipient
  extends BComponent
{

///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////
  
  public final static Property timeRange = newProperty(0, new BTimeRange(), null);
  
  public BTimeRange getTimeRange() { return (BTimeRange)get(timeRange); }
  public void setTimeRange(BTimeRange b) { set(timeRange, b, null); }

  
  public final static Property daysOfWeek = newProperty(0, BDaysOfWeekBits.DEFAULT, null);
  
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }
  public void setDaysOfWeek(BDaysOfWeekBits d) { set(daysOfWeek, d, null); }

  
  public final static Property transitions = newProperty(0, BAlarmTransitionBits.ALL, null);
  
  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits)get(transitions); }
  public void setTransitions(BAlarmTransitionBits t) { set(transitions, t, null); }

  
  
  /**
   * If true, alarm acknowledgements are forwarded to this
   * recipient.  Default is true (acks used).  
   */
  public final static Property routeAcks = newProperty(0, true, null);
  
  /**
   * Only consulted by accept, and only for acknowledged records.
   */
  public boolean getRouteAcks() { return getBoolean(routeAcks); }
  public void setRouteAcks(boolean b) { setBoolean(routeAcks, b, null); }

///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////

  public final static Action routeAlarmAck = newAction(4, new BAlarmRecord(), null);
  
  public void routeAlarmAck(BAlarmRecord alarm) { invoke(routeAlarmAck, alarm, null); }

  public final static Action routeAlarm = newAction(8, new BAlarmRecord(), null);
  
  public void routeAlarm(BAlarmRecord alarm) { invoke(routeAlarm, alarm, null); }
  
///////////////////////////////////////////////////////////////////////////
// BTopics
///////////////////////////////////////////////////////////////////////////
  
  public final static Topic newUnackedAlarm = newTopic(4, null);
  
  public void fireNewUnackedAlarm(BAlarmRecord alarm) { fire(newUnackedAlarm, alarm, null); }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmRecipient.class);

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private final static Logger logger = Logger.getLogger("alarm");
  
///////////////////////////////////////////////////////////////////////////
// Services
///////////////////////////////////////////////////////////////////////////  

  /**
   * doRouteAlarm is called to deliver alarm instances to this BAlarmRecipient.
   * This gives subclasses a chance to filter the alarm message before calling handleAlarm.
   *   
   * @param alarmRecord AlarmRecord to be received
   */
  public final void doRouteAlarm(BAlarmRecord alarmRecord)
  {
    // Records rejected by accept never reach handleAlarm. Because this method is final, subclasses
    // filter by overriding accept.
    if (accept(alarmRecord))
    {
      handleAlarm(alarmRecord);
    }
  }
  
  /**
   * doRouteAlarmAck is called to deliver alarm acknowledgements
   * to this BAlarmRecipient.
   *   
   * @param alarmRecord AlarmRecord being acknowledged
   */
  public void doRouteAlarmAck(BAlarmRecord alarmRecord)
  {
    // The acknowledgement is handed to the alarm service. Failures are logged and printed, never
    // rethrown to the caller.
    try 
    { 
      ((BAlarmService)Sys.getService(BAlarmService.TYPE)).doAckAlarm(alarmRecord);
    }
    catch (ServiceNotFoundException e)
    {
      logger.warning("BAlarmRecipient: cannot find AlarmService");
      e.printStackTrace(); 
    }
    catch (Exception e)
    {
      // Any failure other than a missing service is reported as an unresolved alarm source.
      logger.warning("BAlarmRecipient: cannot resolve alarm source for: " + alarmRecord);
      e.printStackTrace(); 
    }
  }

  /**
   * handleAlarm is responsible for carrying out whatever output actions are necessary
   * for a single alarm recipient.
   */
  public abstract void handleAlarm(BAlarmRecord alarmRecord);
  
  /**
   * Return an array of string names of all AlarmClasses this
   * BAlarmRecipient is linked to.  This list also contains
   * alarm classes referenced by name inside of any BAlarmClassFolders
   * this BAlarmRecipient is linked to.  This method only works if started.
   */
  public String[] getSubscribedAlarmClasses()
  {
    // "alarm" is the name of the BAlarmClass main alarm topic.
    return getSubscribedAlarmClasses("alarm");
  }

  /**
   * Return an array of string names of all AlarmClasses this
   * BAlarmRecipient is linked to at a given escalation level. This list also contains
   * alarm classes referenced by name inside of any BAlarmClassFolders
   * this BAlarmRecipient is linked to.  This method only works if started.
   */
  public String[] getSubscribedEscalatedAlarmClasses(int level)
  {
    // Only levels 1 to 3 have topics. Any other level, such as 0 or 4, gives an empty array.
    if(level < 1 || level > 3)
    {
      return new String[0];
    }
    // Level 2, for example, selects links from the "escalatedAlarm2" topic.
    return getSubscribedAlarmClasses("escalatedAlarm" + level);
  }

  /**
   * Given the source slot name, return an array of string names of all AlarmClasses this
   * BAlarmRecipient is linked to.  Any links with a different source slot name, will be ignored.
   * This list also contains alarm classes referenced by name inside of any BAlarmClassFolders
   * this BAlarmRecipient is linked to.  This method only works if started.
   * @param sourceSlotName "alarm", "escalatedAlarm1", etc.
   */
  private String[] getSubscribedAlarmClasses(String sourceSlotName)
  {
    ArrayList<String> v = new ArrayList<>();
    for(SlotCursor<Property> c=getProperties(); c.next(BLink.class); ) 
    {
      try
      {
        BLink link = (BLink)c.get();
        if (!link.isActive()) 
        {
          // Activate the link so its source component can be resolved.
          link.activate();
        }
        BComponent srcComp = link.getSourceComponent();
        // Links whose source cannot be resolved or has no name are skipped.
        if (srcComp != null && srcComp.getName() != null)
        {
          if (srcComp instanceof BAlarmClass && link.getSourceSlotName().equals(sourceSlotName))
          {
            v.add(srcComp.getName());
          }
          else
          {
            // The loop follows a chain of folders: each folder topic's mirror link leads one step
            // further back. It stops at the first alarm class with a matching slot, or when the
            // source is no longer a folder.
            while(srcComp instanceof BIAlarmClassFolder)
            {
              BAlarmClassFolder folder = (BAlarmClassFolder)srcComp;
              String folderSlotName = link.getSourceSlotName();
              // Assumes the folder slot named by the link holds a BCompositeTopic. Any failure
              // here is caught below for this link only.
              link = ((BCompositeTopic)(Object)folder.get(folderSlotName)).getMirror().link;
              srcComp = link.getSourceComponent();
              if (srcComp instanceof BAlarmClass && link.getSourceSlotName().equals(sourceSlotName))
              {
                v.add(srcComp.getName());
                // At most one alarm class name is added per link.
                break;
              }
            }
          }
        } 
      }
      catch (Exception e)
      {
        // A failing link is logged and skipped, and the remaining links are still examined.
        logger.log(Level.SEVERE, "alarm:BAlarmRecipient:getSubscribedAlarmClasses " + e.getMessage(), e);
      }
    }
    // When nothing matches, the shared empty array is returned.
    return v.toArray(EMPTY_STRING_ARRAY);
  }

  /**
   * accept() determines whether an alarm should be received based on
   * configured criteria.  If this method returns true, {@link handleAlarm}
   * is called.  This method is called by {@link doRouteAlarm}, and should not be called elsewhere.
   * Subclasses can override this method with more specific behavior, but should call
   * this base implementation to get the criteria in this BAlarmRecipient applied.
   * @param rec The alarm record.
   */
  public boolean accept(BAlarmRecord rec)
  {
    // The filters use the alarm's own timestamp, not the current clock, so a late delivery is
    // judged by when the alarm occurred.
    BAbsTime now = rec.getTimestamp();
    // throw away alarms for non-configured time periods
    
    if (!getDaysOfWeek().includes(now.getWeekday()))
      return false;
    
    if (!getTimeRange().includes(now))
      return false;
    
    if (!getTransitions().includes(rec.getSourceState()))
    {
      return false;
    }
    
    // With routeAcks off, an acknowledged record passes only if its normal time is set and not
    // before its ack time. This covers the return to normal of an alarm that was already
    // acknowledged.
    if (!getRouteAcks())
    {
      if (rec.isAcknowledged())
      {      
        if (rec.getNormalTime().isNull())
        {
           return false;  // from an unacked alarm -> route as a no-ack through alarmService
        }
        else if (rec.getNormalTime().isBefore(rec.getAckTime()))
        {
          return false;  // suppress since normal occurred before ack
        }
      }
    }

    // Reached by unacknowledged records, and by every record that passed the time and transition
    // filters when routeAcks is on.
    return true;
  }

///////////////////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////////////////

  @Override
  public String toString(Context cx)
  {
    // An unmounted recipient has no name, so its type name is shown instead.
    if (isMounted())
      return getName();
    else
      return TYPE.getTypeName();
  }
  
///////////////////////////////////////////////////////////////////////////
// Miscellaneous
///////////////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon = BIcon.make("module://icons/x16/alarm/alarmRecipient.png");
  
  /**
   * Passed to toArray so an empty result needs no new allocation.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
}
