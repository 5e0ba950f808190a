/*
 * Builds the NewEventMessage version 1 request sent to the cloud connector. encode takes the list
 * of EventData under the Events key and writes it as {"Events":[...]}, one object per event, in
 * list order. getProperties builds the message headers from the command, the version and the
 * resolved connector's id, and marks the message as cmdResp.
 */
package com.tridium.nc.devices.sentience.events;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.json.JSONStringer;
import com.tridium.json.JSONWriter;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.sentience.SentienceCloudUtilities;

import java.util.List;
import java.util.Map;

/**
 * Implements Sentience Newest Event Messaging 
 * See {@link EventData}
 */
public class NewEventMessageRequestV1 implements CloudEncodeMsg
{
  public NewEventMessageRequestV1(BCloudDevice cloudConnectorDevice)
  {
    this.cloudConnectorDevice = cloudConnectorDevice;
  }

  @Override
  public String getCommand()
  {
    return command;
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    // The Events entry must hold a List of EventData. If the entry is absent, the list is null and
    // the forEach below throws.
    @SuppressWarnings("unchecked")
    List<EventData> eventDataList = (List<EventData>)properties.get("Events");
    
    JSONWriter writer = new JSONStringer();

    writer.object();
      writer.key("Events");
      writer.array();
      eventDataList.forEach(data -> data.encode(writer,cloudConnectorDevice));
    writer.endArray();
    writer.endObject();
    
    return writer.toString();
  }

  @Override
  public Map<String, String> getProperties(Map<String, Object> properties)
  {
    // The incoming map is not read; the headers depend only on the constants and the connector id.
    Map<String, String> props = SentienceCloudUtilities.buildProperties(command, version, cloudConnectorDevice.resolveConnector().getId());
    props.put("NiagaraMessageType", NiagaraMessageType.cmdResp.name());
    
    return props;
  }
  
  public static final String command = "NewEventMessage";
  
  public static final String version = "1";
  
  private final BCloudDevice cloudConnectorDevice;
  
}
