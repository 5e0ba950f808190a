package com.tridium.nc.devices.sentience.points;

import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * A request of the cloud for the values of several points: the field PointIds (an array).
 */
public class SentienceMultiReadRequestV1
  extends SentienceDecodeMsg
{
  @Override
  public String getCommand()
  {
    return SentienceCloudConstants.MULTI_POINT_READ_COMMAND;
  }
}
