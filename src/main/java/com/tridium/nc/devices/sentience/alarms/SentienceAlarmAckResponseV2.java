package com.tridium.nc.devices.sentience.alarms;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * The answer to an alarm ack request: the properties AlarmId, IsSuccessful and Message.
 */
public class SentienceAlarmAckResponseV2
  extends SentienceEncodeMsg
{
  public SentienceAlarmAckResponseV2(BCloudDevice cloudDevice)
  {
    super("AlarmAckResponse", "2", cloudDevice, NiagaraMessageType.cmdResp);
  }
}
