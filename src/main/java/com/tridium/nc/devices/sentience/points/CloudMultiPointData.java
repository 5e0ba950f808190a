package com.tridium.nc.devices.sentience.points;

import com.tridium.nc.devices.CloudPointData;

/**
 * One point of a multi-point reply: its id, its value (or the result of a write, or why it was
 * refused) and its status, if any.
 */
public class CloudMultiPointData
  extends CloudPointData
{
  public CloudMultiPointData(String pointId, String value, String status)
  {
    super(pointId, value, status);
  }
}
