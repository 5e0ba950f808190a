package com.tridium.nc.devices.sentience.points;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * The answer to a multi-point read request: the property PointValues, a list of the points' data (PointId, Value, Status).
 */
public class SentienceMultiReadResponseV1
  extends SentienceEncodeMsg
{
  public SentienceMultiReadResponseV1(BCloudDevice cloudDevice)
  {
    super("MultiPointReadResponse", "1", cloudDevice, NiagaraMessageType.cmdResp);
  }
}
