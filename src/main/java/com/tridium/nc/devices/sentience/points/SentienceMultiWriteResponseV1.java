/*
 * Encodes the outcome of a multi-point write as a JSON object holding one array, with one entry
 * per written point, for the cloud connector to send.
 */
package com.tridium.nc.devices.sentience.points;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceEncodeMsg;

import java.util.List;
import java.util.Map;

/**
 * The answer to a multi-point write request: the property PointValues, the result of each point
 * written, sent as PointId and Result.
 */
public class SentienceMultiWriteResponseV1
  extends SentienceEncodeMsg
{
  public SentienceMultiWriteResponseV1(BCloudDevice cloudDevice)
  {
    super("MultiPointWriteResponse", "1", cloudDevice, NiagaraMessageType.cmdResp);
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    JSONArray results = new JSONArray();
    // PointValues must be a List of CloudPointData. Its order is kept, and an empty list yields an
    // empty array.
    for (Object o : (List<?>) properties.get(SentienceCloudConstants.POINTVALUES))
    {
      CloudPointData data = (CloudPointData) o;
      // The point's value field carries the write result; its status is not sent.
      results.put(new JSONObject().put(SentienceCloudConstants.POINTID, data.getPointId())
                                  .put(SentienceCloudConstants.RESULT, data.getValue()));
    }
    return new JSONObject().put(SentienceCloudConstants.POINTVALUES, results).toString();
  }
}
