package com.tridium.nc.devices.sentience;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.CloudEncodeMsg;

import java.util.Map;

/**
 * A Sentience message the station sends for a cloud device: its payload is the JSON object of the
 * properties given (the message classes of the protocol name the fields), sent with its object
 * type, version, system id, the correlation id of the request it answers and its kind of message.
 */
public abstract class SentienceEncodeMsg
  implements CloudEncodeMsg
{
  protected SentienceEncodeMsg(String command, String version, BCloudDevice cloudDevice, NiagaraMessageType messageType)
  {
    this.command = command;
    this.version = version;
    this.cloudDevice = cloudDevice;
    this.messageType = messageType;
  }

  @Override
  public String getCommand()
  {
    return command;
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    return SentienceCloudUtilities.toJson(properties);
  }

  @Override
  public Map<String, String> getProperties(Map<String, Object> properties)
  {
    Map<String, String> props = SentienceCloudUtilities.buildProperties(command, version, cloudDevice, properties);
    props.put("NiagaraMessageType", messageType.name());
    return props;
  }

  protected BCloudDevice getCloudDevice()
  {
    return cloudDevice;
  }

  private final String command;
  private final String version;
  private final BCloudDevice cloudDevice;
  private final NiagaraMessageType messageType;
}
