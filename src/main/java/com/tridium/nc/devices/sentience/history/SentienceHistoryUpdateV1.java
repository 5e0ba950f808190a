package com.tridium.nc.devices.sentience.history;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceCloudUtilities;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

import java.util.Map;

/**
 * Point values or history records for the cloud: the property PointValues (the samples) is sent as
 * HistorySamples, each with its point id, value, status and time. The kind of message (history
 * records, or point values sent at once) is given.
 */
public class SentienceHistoryUpdateV1
  extends SentienceEncodeMsg
{
  public SentienceHistoryUpdateV1(BCloudDevice cloudDevice, NiagaraMessageType messageType)
  {
    super("HistoryUpdate", "1", cloudDevice, messageType);
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    return new JSONObject()
      .put(SentienceCloudConstants.HISTORYSAMPLES, SentienceCloudUtilities.toJsonValue(properties.get(SentienceCloudConstants.POINTVALUES)))
      .toString();
  }
}
