package com.tridium.obix.driver.schedule;

import java.util.logging.Level;

import javax.baja.obix.driver.BObixClient;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import obix.Abstime;
import obix.Contract;
import obix.List;
import obix.Obj;
import obix.Uri;

/**
 * Pushes a boolean schedule to an oBIX server as a list of on-intervals, each event holding
 * dtstart and dtend, in one invoke per export.
 */
public class BR2ScheduleDeviceExt extends BObixScheduleDeviceExt
{
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

/* ------------------------------------------------------------
    eventsPerUpdate
------------------------------------------------------------ */

/**
* The maximum number of events sent in a single update.
*/
public int getEventsPerUpdate() { return getInt(eventsPerUpdate); }
public void setEventsPerUpdate(int v){ setInt(eventsPerUpdate, v, null); }

/**
 * Default 25 events per update, limited to the range 0 to 50; at 0 no events are built and an
 * empty list is still sent.
 */
public static final Property eventsPerUpdate = newProperty(0, 25, BFacets.makeInt(0,50)); 

/* ------------------------------------------------------------
    maxLookAheadDays
------------------------------------------------------------ */

/**
* The number of days after today to look ahead when
* creating events.
*/
public int getMaxLookAheadDays() { return getInt(maxLookAheadDays); }
public void setMaxLookAheadDays(int v){ setInt(maxLookAheadDays, v, null); }

/**
 * Range 1 to 90 days; the look-ahead window is this many 24-hour steps from today's midnight, e.g.
 * 30 days gives 720 hours.
 */
public static final Property maxLookAheadDays = newProperty(0, 30, BFacets.makeInt(BUnit.getUnit("day"),1,90)); 

/* ------------------------------------------------------------
    forceEventAtMidnight
------------------------------------------------------------ */

public boolean getForceEventAtMidnight() { return getBoolean(forceEventAtMidnight); }
public void setForceEventAtMidnight(boolean v){ setBoolean(forceEventAtMidnight, v, null); }

/**
 * When true, every interval that crosses a midnight is split at each midnight so each event lies
 * within one day.
 */
public static final Property forceEventAtMidnight = newProperty(0, true, null); 

  ///////////////////////////////////////////////////////////////
  // Define
  ///////////////////////////////////////////////////////////////

    
    @Override
    public Type getType()
    { 
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BR2ScheduleDeviceExt.class);

  ///////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////

    @Override
    public void execute(BObixScheduleExport export) 
    {  
        BObixClient oc = getObixClient();
        List eventList = new List("eventList", eventContract);
        BAbstractSchedule asch = export.getSchedule();
        // Only boolean schedules are exported; any other schedule is skipped without contacting
        // the server.
        if (!(asch instanceof BBooleanSchedule))
        {
            return;
        }
        
        BBooleanSchedule sch = (BBooleanSchedule) asch;
        // Starts from today's midnight rather than now, so the first event covers the whole
        // current day.
        BAbsTime t0 = BAbsTime.make(BAbsTime.now(), BTime.DEFAULT);
        BAbsTime maxLookAheadTime = t0.add(BRelTime.makeHours(24*getMaxLookAheadDays()));
        
        int eventCounter = 0;
        
        if (getForceEventAtMidnight()) 
        {
            /** 
             * Step through t0, t2...
             *
             * events add entries to event list
             * counter keeps track of how many events we add
             *   default is 25 events in a single go
             */ 

            while (t0.isBefore(maxLookAheadTime) && eventCounter < getEventsPerUpdate())
            {
                // A null result means the schedule has no further changes and is handled by the
                // fill loop below.
                BAbsTime t1 = sch.nextCov(t0); //the next time the schedule value will change 
                boolean v = getValue(sch, t0);
                if (t1 == null) // run out of times, add full days for remaining at default value
                { 
                    if (getLogger().isLoggable(Level.FINE))
                    {
                        System.out.println("t1 is null! add full days at default for remaining events");
                    }
                    // add full days at default until eventCounter is met, then stop 
                    // keep advancing t0 to the next midnight for each event
                    
                    while (eventCounter++ < getEventsPerUpdate())
                    {
                        if (v)  // if true, event at t0 to t00:00:00 tomorrow
                        {
                            addEvent(sch, t0, BAbsTime.make(t0.nextDay(), BTime.DEFAULT), eventList);
                        }
                        else  
                        {
                            // we add a dummy event for false schedule values
                            addEvent(sch, t0, t0, eventList);
                        }
                        t0 = BAbsTime.make(t0.nextDay(), BTime.DEFAULT);
                    }
                    break;  // leave the outer loop
                }
                
                if (getLogger().isLoggable(Level.FINE))
                {
                    System.out.println("while("+eventCounter+"): t0="+t0 + " t1=" + t1 + " v=" + v);
                }
                
                // Splits a span reaching past midnight into per-day events; e.g. on from Mon 22:00
                // to Tue 06:00 gives Mon 22:00 to Tue 00:00, then Tue 00:00 to 06:00.
                while (!t0.dateEquals(t1) && eventCounter < getEventsPerUpdate())
                {
                    BAbsTime t2 = BAbsTime.make(t0.nextDay(), BTime.DEFAULT);
                    // on the next midnight
                    addEvent(sch, t0, v ? t2 : t0, eventList);
                    eventCounter++;
                    t0 = t2;
                }
                // Stop here when the inner loop reached the limit, so the count stays within it.
                if (eventCounter >= getEventsPerUpdate())
                {
                    break;
                }
                addEvent(sch, t0, v ? t1 : t0, eventList);
                eventCounter++;
                t0 = t1;
            }
        }
        else // old-style non-forced midnight-type algorithm
        {
            boolean v = getValue(sch, t0);
            
            while (t0.isBefore(maxLookAheadTime) && eventCounter < getEventsPerUpdate())
            {
                BAbsTime t1 = sch.nextCov(t0); //the next time the schedule value will change
                if (t1 == null) // no further change, the value holds to the end of the window
                {
                    t1 = maxLookAheadTime;
                }
                v = getValue(sch, t0);
                // Only true spans make events, so the counter limits on-intervals, not value
                // changes.
                if (v)
                {
                    addEvent(sch, t0, t1, eventList);
                    eventCounter++;
                } //else no event to add...
                t0 = t1;
            }
        }
        
        if (getLogger().isLoggable(Level.FINE))
        {
            System.out.println("\n\neventList from execute():");
            eventList.dump();
        }

        // The server's reply is cast to Abstime; it becomes the subordinate's expiry time.
        Abstime expires = (Abstime) oc.obixInvoke(new Uri(export.getSubordinate() + ".schedule"), eventList);
        export.setSubordinateExpires(BAbsTime.make(expires.getMillis()));
    }
    
    @Override
    public Uri getScheduleContract()
    {
        return contract;
    }

// Private Scope
    
    private BAbsTime addEvent(BAbstractSchedule schedule, BAbsTime start, BAbsTime end, List l)
    {   
        // Events from the schedule's own default output are named "defaultOutput"; others take the
        // grandparent name of the source that produces the output.
        String name = "defaultOutput";
        BAbstractSchedule outSource = schedule.getOutputSource(start);
        if (outSource != schedule)
        {
            name = outSource.getParent().getParent().getName();
        }
        Obj event = makeEvent(start, end);
        addEvent(l, name, event);
        return end;
    }
    
    /**
     * Keeps names unique by adding the first free number, e.g. "defaultOutput", then
     * "defaultOutput1", then "defaultOutput2".
     */
    private void addEvent(List l, String name, Obj event)
    {
        Obj o = l.get(name);
        if (o == null)
        {
            l.add(name, event);
        }
        else
        {
            int i = 0;
            while (o != null)
            {
                o = l.get(name + ++i);
            }
            l.add(name + i, event);
        }
    }
    
    /**
     * A null status value counts as false; a non-boolean output throws.
     */
    private boolean getValue(BAbstractSchedule sched, BAbsTime t)
    {
        BStatusValue sv = sched.getOutput(t);
        if (!(sv instanceof BIBoolean))
        {
            throw new IllegalArgumentException("Obix Schedule Export must reference BooleanSchedule type!");
        }
        boolean val = false;
        if (!sv.isNull())
        {
            val = ((BIBoolean)sv).getBoolean();
        }    
        return val;
    }

    private Obj makeEvent(BAbsTime start, BAbsTime end)
    {
        Obj event = new Obj();
        event.setIs(eventContract);
        event.add("dtstart", new Abstime(start.getMillis()));
        event.add("dtend", new Abstime(end.getMillis()));
        return event;
    }

    
    private static Uri contract = new Uri("/obix/def/tridium.apps.ScheduleNode");
    private static Uri eventContractUri = new Uri("/obix/def/tridiumx.obix.ScheduleEvent");
    private static Contract eventContract = new Contract(new Uri[] {eventContractUri});
}
