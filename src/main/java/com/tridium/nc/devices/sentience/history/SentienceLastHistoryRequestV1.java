package com.tridium.nc.devices.sentience.history;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

import java.util.Map;

/**
 * Asks the cloud for the time of the newest history record it holds of the station; the cloud
 * answers with a last history response.
 */
public class SentienceLastHistoryRequestV1
  extends SentienceEncodeMsg
{
  public SentienceLastHistoryRequestV1(BCloudDevice cloudDevice)
  {
    super("GetLastHistoryTimestampRequest", "1", cloudDevice, NiagaraMessageType.history);
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    return new JSONObject().put(SentienceCloudConstants.SYSTEMGUID, getCloudDevice().resolveConnector().getId()).toString();
  }
}
