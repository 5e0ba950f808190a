package com.tridium.nc.devices.sentience.events.config;

import com.tridium.json.JSONObject;
import com.tridium.nc.devices.sentience.SentienceCloudConstants;

/**
 * The configuration of the station as a device of the cloud: its system id, host, model, version
 * and name.
 */
public class DeviceConfig
{
  public DeviceConfig(String id, String host, String model, String version, String name)
  {
    this.id = id;
    this.host = host;
    this.model = model;
    this.version = version;
    this.name = name;
  }

  public JSONObject toJSONObject()
  {
    return new JSONObject()
      .put(SentienceCloudConstants.ID, id)
      .put(SentienceCloudConstants.HOST, host)
      .put(SentienceCloudConstants.MODEL, model)
      .put(SentienceCloudConstants.NIAGARA_VERSION, version)
      .put(SentienceCloudConstants.NAME, name);
  }

  private final String id;
  private final String host;
  private final String model;
  private final String version;
  private final String name;
}
