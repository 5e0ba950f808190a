package com.tridium.nc.devices.sentience.points;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * The answer to a point write request: the property Result.
 */
public class SentienceWriteResponseV1
  extends SentienceEncodeMsg
{
  public SentienceWriteResponseV1(BCloudDevice cloudDevice)
  {
    super("PointWriteResponse", "1", cloudDevice, NiagaraMessageType.cmdResp);
  }
}
