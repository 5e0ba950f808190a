// Stand-in for the BACnet driver's event summary of GetEventInformation: an object, its event state and acknowledged transitions (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BString;

public class NEventSummary
{
  public NEventSummary(BBacnetObjectIdentifier objectId, int eventState, String ackedTransitions)
  {
    this.objectId = objectId;
    this.eventState = eventState;
    this.ackedTransitions = ackedTransitions;
  }

  /** The summary as a job result: its fields, comma separated. */
  public BString toJob()
  {
    return BString.make(String.join(",", String.valueOf(objectId), String.valueOf(eventState), String.valueOf(ackedTransitions)));
  }

  /** A job result as a line of text. */
  public static String fromJob(String job)
  {
    return String.format("object %s, event state %s, acked transitions %s", (Object[])job.split(",")) + "\n";
  }

  public String toString() { return objectId + " state " + eventState + " acked " + ackedTransitions; }

  public final BBacnetObjectIdentifier objectId;
  public final int eventState;
  public final String ackedTransitions;
}

