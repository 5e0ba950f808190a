package com.tridium.nc.devices.sentience.cmds;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

/**
 * The answer to a system command: its status, error code and message, correlation id and response parameters.
 */
public class SentienceSystemCommandResponseV1
  extends SentienceEncodeMsg
{
  public SentienceSystemCommandResponseV1(BCloudDevice cloudDevice)
  {
    super("SystemCommandResponse", "1", cloudDevice, NiagaraMessageType.cmdResp);
  }
}
