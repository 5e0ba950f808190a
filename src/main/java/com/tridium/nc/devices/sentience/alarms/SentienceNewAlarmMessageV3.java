package com.tridium.nc.devices.sentience.alarms;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * A new station alarm for the cloud: the properties Alarm (the record) and SystemGuid.
 */
public class SentienceNewAlarmMessageV3
  extends SentienceEncodeMsg
{
  public SentienceNewAlarmMessageV3(BCloudDevice cloudDevice)
  {
    super("NewAlarm", "3", cloudDevice, NiagaraMessageType.alarm);
  }
}
