package com.tridium.event.sources;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.event.BEvent;
import javax.baja.event.BEventSource;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Bridge between the AlarmService and the EventService.
 * Will take incoming AlarmRecords and send them to the EventService along with their source.
 *
 */
public class BAlarmEventSource
  extends BEventSource
{

  ////////////////////////////////////////////////////////////////
  // Action - routeAlarm
  ////////////////////////////////////////////////////////////////

  public static final Action routeAlarm = newAction(8, new BAlarmRecord(), null);

  /**
   * Invoking the action runs doRouteAlarm, which wraps the record in a BEvent.
   */
  public void routeAlarm(BAlarmRecord record) { invoke(routeAlarm, record, null); }


  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmEventSource.class);

  ////////////////////////////////////////////////////////////////
  // Action Implementations
  ////////////////////////////////////////////////////////////////
  
  //Take the record and throw it on the EventServices's process queue
  public void doRouteAlarm(BAlarmRecord record) 
  {
    BEvent event = new BEvent();
    // The event carries its own record copied from the argument, not the instance passed in. No
    // source ord is set, so the event keeps the default source.
    BAlarmRecord clonedRecord = new BAlarmRecord(BUuid.DEFAULT);
    clonedRecord.copyFrom(record);
    event.setValue(clonedRecord);
    process(event);
  }
}
