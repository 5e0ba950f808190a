// Stand-in for the BACnet driver's server layer: the station's side of the devices' events (its event handler keeps what it learns) (com.tridium.bacnet.stack.server).
package com.tridium.bacnet.stack.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

import com.tridium.bacnet.asn.NEventSummary;

public class BacnetServer
{
  public EventHandler getEventHandler() { return events; }

  public static class EventHandler
  {
    /** A device told of an event state of one of its objects. */
    public void processEventSummary(NEventSummary summary, BBacnetObjectIdentifier deviceId)
    {
      summaries.add(deviceId + " " + summary);
    }

    public List<String> getSummaries() { return summaries; }

    private final List<String> summaries = new CopyOnWriteArrayList<>();
  }

  private final EventHandler events = new EventHandler();
}

