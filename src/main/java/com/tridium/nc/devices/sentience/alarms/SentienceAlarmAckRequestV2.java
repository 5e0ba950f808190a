package com.tridium.nc.devices.sentience.alarms;

import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * A request of the cloud to acknowledge a station alarm: the fields AlarmId, AcknowledgingApplicationName and CallingIdentity.
 */
public class SentienceAlarmAckRequestV2
  extends SentienceDecodeMsg
{
  public SentienceAlarmAckRequestV2(BCloudDevice cloudDevice)
  {
  }

  @Override
  public String getCommand()
  {
    return "AlarmAckRequest";
  }
}
