package com.tridium.nc.devices.sentience.points;

import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * A request of the cloud to write a value to a point: the fields PointId and Value.
 */
public class SentienceWriteRequestV1
  extends SentienceDecodeMsg
{
  @Override
  public String getCommand()
  {
    return SentienceCloudConstants.POINT_WRITE_COMMAND;
  }
}
