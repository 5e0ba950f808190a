// Stand-in for the video-management-server camera driver (com.tridium.nmilestone.event): the kinds
// of server events an event point follows.
package com.tridium.nmilestone.event;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMilestoneEventTypeEnum
  extends BFrozenEnum
{
  private BMilestoneEventTypeEnum(int ordinal) { super(ordinal); }

  public static final BMilestoneEventTypeEnum motionDetected = new BMilestoneEventTypeEnum(0);
  public static final BMilestoneEventTypeEnum genericEvent = new BMilestoneEventTypeEnum(1);

  public static BMilestoneEventTypeEnum make(int ordinal) { return (BMilestoneEventTypeEnum)motionDetected.getRange().get(ordinal, false); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneEventTypeEnum.class);
}
