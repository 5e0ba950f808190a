package com.tridium.nc.devices.sentience.points;

import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * A request of the cloud to write several points: the field PointWrites, an array of objects with PointId and Value.
 */
public class SentienceMultiWriteRequestV1
  extends SentienceDecodeMsg
{
  @Override
  public String getCommand()
  {
    return SentienceCloudConstants.MULTI_POINT_WRITE_COMMAND;
  }
}
