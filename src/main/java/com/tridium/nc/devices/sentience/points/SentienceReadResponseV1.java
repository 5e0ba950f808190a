package com.tridium.nc.devices.sentience.points;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * The answer to a point read request: the properties PointId, Value and Status, or Status alone with the reason of a refusal.
 */
public class SentienceReadResponseV1
  extends SentienceEncodeMsg
{
  public SentienceReadResponseV1(BCloudDevice cloudDevice)
  {
    super("PointReadResponse", "1", cloudDevice, NiagaraMessageType.cmdResp);
  }
}
