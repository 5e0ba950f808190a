package com.tridium.nc.devices.sentience.alarms;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * A batch of station alarms for the cloud (those recorded while it was not connected, or batched): the properties Alarms (the records) and SystemGuid.
 */
public class SentienceAlarmRecoveryAfterDisconnectMessageV3
  extends SentienceEncodeMsg
{
  public SentienceAlarmRecoveryAfterDisconnectMessageV3(BCloudDevice cloudDevice)
  {
    super("AlarmRecoveryAfterDisconnect", "3", cloudDevice, NiagaraMessageType.alarm);
  }
}
