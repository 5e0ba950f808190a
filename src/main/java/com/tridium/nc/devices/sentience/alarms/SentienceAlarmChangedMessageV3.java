package com.tridium.nc.devices.sentience.alarms;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * A change of a station alarm the cloud was sent (acknowledged or back to normal): the properties Alarm (the record) and SystemGuid.
 */
public class SentienceAlarmChangedMessageV3
  extends SentienceEncodeMsg
{
  public SentienceAlarmChangedMessageV3(BCloudDevice cloudDevice)
  {
    super("AlarmStateChanged", "3", cloudDevice, NiagaraMessageType.alarm);
  }
}
