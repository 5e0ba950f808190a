/*
 * Tells the cloud about the station. encode ignores its argument and builds the payload anew on
 * each call: the connector id, host name, baja module name, baja version and station name, wrapped
 * as the device configuration, next to the current station time. It is sent as an event of object
 * type SystemInfo, version 1.
 */
package com.tridium.nc.devices.sentience;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.events.config.DeviceConfig;

import java.util.Map;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

/**
 * Tells the cloud about the station when its connector connects: the device configuration
 * (system id, host, model, version, station name) and the station's time.
 */
public class SentienceSystemInfoMessageV1
  extends SentienceEncodeMsg
{
  public SentienceSystemInfoMessageV1(BCloudDevice cloudDevice)
  {
    super("SystemInfo", "1", cloudDevice, NiagaraMessageType.event);
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    DeviceConfig config = new DeviceConfig(getCloudDevice().resolveConnector().getId(),
                                           Sys.getHostName(),
                                           Sys.getBajaModule().getModuleName(),
                                           Sys.getBajaVersion().toString(),
                                           Sys.getStation().getStationName());
    // The time is read when encode runs, so each encode carries a fresh time stamp.
    return new JSONObject()
      .put(SentienceCloudConstants.DEVICE_CONFIGURATION, config.toJSONObject())
      .put(SentienceCloudConstants.SYSTEMTIME, BAbsTime.now().encodeToString())
      .toString();
  }
}
