package com.tridium.nc.devices.sentience.history;

import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.point.BCloudProxyExt;

/**
 * A timestamped value of a point for the cloud: a history record, or a point's value at the time
 * it was sent (then with the proxy extension it came from).
 */
public class HistorySample
  extends CloudPointData
{
  public HistorySample(String pointId, String status, String timestamp, String value)
  {
    this(pointId, status, timestamp, value, null);
  }

  public HistorySample(String pointId, String status, String timestamp, String value, BCloudProxyExt proxyExt)
  {
    super(pointId, value, status);
    this.timestamp = timestamp;
    this.proxyExt = proxyExt;
  }

  public String getTimestamp()
  {
    return timestamp;
  }

  /**
   * The proxy extension of the point the value came from, or null for a history record.
   */
  public BCloudProxyExt getProxyExt()
  {
    return proxyExt;
  }

  private final String timestamp;
  private final BCloudProxyExt proxyExt;
}
