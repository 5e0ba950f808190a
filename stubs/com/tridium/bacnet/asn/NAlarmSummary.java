// Stand-in for the BACnet driver's alarm summary of GetAlarmSummary: an object in alarm, its state and acknowledged transitions (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BString;

public class NAlarmSummary
{
  public NAlarmSummary(BBacnetObjectIdentifier objectId, int alarmState, String ackedTransitions)
  {
    this.objectId = objectId;
    this.alarmState = alarmState;
    this.ackedTransitions = ackedTransitions;
  }

  /** The summary as a job result: its fields, comma separated. */
  public BString toJob()
  {
    return BString.make(String.join(",", String.valueOf(objectId), String.valueOf(alarmState), String.valueOf(ackedTransitions)));
  }

  /** A job result as a line of text. */
  public static String fromJob(String job)
  {
    return String.format("object %s, alarm state %s, acked transitions %s", (Object[])job.split(",")) + "\n";
  }

  public String toString() { return objectId + " alarm " + alarmState + " acked " + ackedTransitions; }

  public final BBacnetObjectIdentifier objectId;
  public final int alarmState;
  public final String ackedTransitions;
}

