// Stand-in for the BACnet driver's enrollment summary of GetEnrollmentSummary: an event-enrolled object, its event type and state, priority and notification class (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BString;

public class NEnrollmentSummary
{
  public NEnrollmentSummary(BBacnetObjectIdentifier objectId, int eventType, int eventState, int priority, int notificationClass)
  {
    this.objectId = objectId;
    this.eventType = eventType;
    this.eventState = eventState;
    this.priority = priority;
    this.notificationClass = notificationClass;
  }

  /** The summary as a job result: its fields, comma separated. */
  public BString toJob()
  {
    return BString.make(String.join(",", String.valueOf(objectId), String.valueOf(eventType), String.valueOf(eventState), String.valueOf(priority), String.valueOf(notificationClass)));
  }

  /** A job result as a line of text. */
  public static String fromJob(String job)
  {
    return String.format("object %s, event type %s, event state %s, priority %s, notification class %s", (Object[])job.split(",")) + "\n";
  }

  public String toString() { return objectId + " type " + eventType + " state " + eventState + " priority " + priority + " class " + notificationClass; }

  public final BBacnetObjectIdentifier objectId;
  public final int eventType, eventState, priority, notificationClass;
}

