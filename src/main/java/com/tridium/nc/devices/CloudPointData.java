package com.tridium.nc.devices;

/**
 * The value of one point as sent to the cloud: the point id, the value as text and its status.
 */
public abstract class CloudPointData
{
  protected CloudPointData(String pointId, String value, String status)
  {
    this.pointId = pointId;
    this.value = value;
    this.status = status;
  }

  public String getPointId()
  {
    return pointId;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * The status text, or null when the data carries none.
   */
  public String getStatus()
  {
    return status;
  }

  private final String pointId;
  private final String value;
  private final String status;
}
