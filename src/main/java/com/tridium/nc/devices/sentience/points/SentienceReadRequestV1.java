package com.tridium.nc.devices.sentience.points;

import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * A request of the cloud for the value of a point: the field PointId.
 */
public class SentienceReadRequestV1
  extends SentienceDecodeMsg
{
  @Override
  public String getCommand()
  {
    return SentienceCloudConstants.POINT_READ_COMMAND;
  }
}
