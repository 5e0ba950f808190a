/*
 * Finds or creates an event on an Axis camera whose TCP action sends a given message, and points
 * that action at a given event server. The constructor normalises the message and shortens the
 * server id. getActionId first looks up an existing action through AxisParameterUtil. If that
 * lookup throws ParameterNotFoundException, it adds a new event and its TCP action instead.
 */
package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;

public class EventActionUtil {
  public EventActionUtil(BAxisVideoCamera avCamera, String actionMessage, String eventServerId) {
    this.avCamera = avCamera;

    // Each character that is not a word character or whitespace becomes an underscore, and the
    // next line collapses whitespace runs to one space, so "Door #1  open!" becomes "Door _1
    // open_".
    actionMessage = actionMessage.replaceAll("[^\\w\\d\\s]", "_");
    actionMessage = actionMessage.replaceAll("\\s+", " ");

    this.actionMessage = actionMessage;
    // Keeps only the text after the last dot, so "EventServers.TCP.10571" gives "10571". With no
    // dot, lastIndexOf returns -1 and the whole id is kept.
    this.shortEventServerId = eventServerId.substring(eventServerId.lastIndexOf('.')+1);
  }

  public String getActionId() throws AxisParameterUtil.ReadGroupException,
      AxisParameterUtil.UnableToUpdateParameterException,
      AxisParameterUtil.UnableToAddGroupException {

    try {
      // Returns the key of a parameter matching the pattern whose value equals the message. A miss
      // throws ParameterNotFoundException, which leads to the creation branch below.
      String eventActionMessageKey = AxisParameterUtil.queryGroup(this.avCamera, "Event.*.Actions.*.Message", this.actionMessage);

      // Drops the last key segment to get the action group that holds both Message and Server.
      String actionEventServerKey = eventActionMessageKey.substring(0, eventActionMessageKey.lastIndexOf('.'));

      AxisParameterUtil.updateParameter(this.avCamera, actionEventServerKey + ".Server",
          this.shortEventServerId);

      int dotAfterENbr = eventActionMessageKey.indexOf(".", 11);

      return eventActionMessageKey.substring(5, dotAfterENbr);

    } catch (AxisParameterUtil.ParameterNotFoundException e) {

      // Creates an event from the "event" template, named after the message with priority 2. The
      // call returns the new group's short id, which is prefixed on the next line.
      String shortEventTypeId = AxisParameterUtil.addParameterGroup(this.avCamera,
          "Event&template=event&Event.E.Name=" + this.actionMessage + "&Event.E.Priority=2");

      String eventTypeId = "Event." + shortEventTypeId;

      // add tcp event action
      AxisParameterUtil.addParameterGroup(this.avCamera, eventTypeId
          + ".Actions&template=tcpaction&" + eventTypeId + ".Actions.A.Server="
          + this.shortEventServerId + '&' + eventTypeId + ".Actions.A.Message="
          + this.actionMessage);

      return eventTypeId;
    }
  }

  protected BAxisVideoCamera avCamera;
  protected String           actionMessage;
  protected String           shortEventServerId;
}
