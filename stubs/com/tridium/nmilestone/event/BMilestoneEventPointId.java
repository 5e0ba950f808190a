// Stand-in for the video-management-server camera driver (com.tridium.nmilestone.event): which server
// event an event point follows: its type and, for generic events, the event's id, name and status.
package com.tridium.nmilestone.event;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneEventPointId
  extends BStruct
{
  public static final Property milestoneEventType = newProperty(0, BMilestoneEventTypeEnum.motionDetected, null);
  public BMilestoneEventTypeEnum getMilestoneEventType() { return (BMilestoneEventTypeEnum)get(milestoneEventType); }
  public void setMilestoneEventType(BMilestoneEventTypeEnum v) { set(milestoneEventType, v, null); }

  public static final Property milestoneEventId = newProperty(0, "", null);
  public String getMilestoneEventId() { return getString(milestoneEventId); }
  public void setMilestoneEventId(String v) { setString(milestoneEventId, v, null); }

  public static final Property milestoneEventName = newProperty(0, "", null);
  public String getMilestoneEventName() { return getString(milestoneEventName); }
  public void setMilestoneEventName(String v) { setString(milestoneEventName, v, null); }

  public static final Property milestoneEventStatus = newProperty(0, "", null);
  public String getMilestoneEventStatus() { return getString(milestoneEventStatus); }
  public void setMilestoneEventStatus(String v) { setString(milestoneEventStatus, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneEventPointId.class);
}
