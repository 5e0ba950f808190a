/*
 * Holds the fields of one event and writes them as one JSON object through a caller-supplied
 * JSONWriter. NewEventMessageRequestV1 calls encode once for each event inside its Events array.
 * encode writes the stored fields together with fixed creator, generator and target type strings.
 * It then adds a nested Body object and a BodyProperties array, and the array ends with system
 * entries taken from the device's resolved connector.
 */
package com.tridium.nc.devices.sentience.events;

import com.tridium.cloud.client.BConnectorImpl;
import com.tridium.cloud.client.BICloudConnector;
import com.tridium.cloud.client.sentience.BSentienceConnectorImpl;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.nc.BCloudDevice;

import java.util.Map;

/**
 * Object containing all fields for an event
 * See {@link NewEventMessageRequestV1}
 */
public class EventData 
{
  /**
   * Builds an event whose body comes from an HTML string, wrapped in an AnnotationBody. The
   * property map is stored by reference, so later changes to it by the caller show up when the
   * event is encoded.
   */
  public EventData(
    String id,
    String createdTime, 
    String generatorId,
    String targetId,
    String targetContext,
    String bodyHtml,
    Map<String, String> bodyProperty,
    String eventType)
  {
    
    this.id = id;
    this.createdTime = createdTime; 
    this.generatorId = generatorId; 
    this.targetId = targetId; 
    this.targetContext = targetContext;
    this.body = new AnnotationBody(bodyHtml);
    this.bodyProperty = bodyProperty;
    this.eventType = eventType;
  }
    
  /**
   * Same as the HTML constructor, except that the body is built from a JSONObject. Body type,
   * value and format are later read back from the AnnotationBody.
   */
  public EventData(
    String id,
    String createdTime, 
    String generatorId,
    String targetId,
    String targetContext,
    JSONObject body,
    Map<String, String> bodyProperty,
    String eventType)
  {
    
    this.id = id;
    this.createdTime = createdTime; 
    this.generatorId = generatorId; 
    this.targetId = targetId; 
    this.targetContext = targetContext;
    this.body = new AnnotationBody(body);
    this.bodyProperty = bodyProperty;
    this.eventType = eventType;
  }
  
  
  /**
   * The writer must be at a point where a value is allowed, such as inside the Events array. Each
   * call writes one complete object, with keys in a fixed order. The device is needed only to
   * resolve the connector for the system entries in BodyProperties.
   */
  public void encode(JSONWriter writer, BCloudDevice device)
  {
    writer.object();
    writer.key("Id").value(getId());
    writer.key("CreatedTime").value(getCreatedTime());
    writer.key("CreatorId").value("NiagaraFramework"); // Always Niagara Framework 
    writer.key("CreatorType").value("Niagara4"); // Always Niagara 4
    writer.key("GeneratorId").value(getGeneratorId());
    writer.key("GeneratorType").value("NiagaraCloudConnector"); // Always NiagaraCloudConnector
    writer.key("TargetId").value(getTargetId());
    writer.key("TargetType").value("Device"); // Always Device
    writer.key("TargetContext").value(getTargetContext());
    writer.key("Body");
      buildBody(writer);
    writer.key("BodyProperties");
      buildBodyProperties(writer, device);
    writer.key("EventType").value(getEventType());
    writer.endObject();
  }
  
  private void buildBody(JSONWriter writer)
  {
    writer.object();
    writer.key("Type").value(getBodyType());
    writer.key("Value").value(getBodyData());
    writer.key("Format").value(getBodyFormat());
    writer.endObject();
  }
  
  /**
   * Writes an array of {Key, Value} objects. The caller's entries come first, in the map's
   * iteration order. SystemType follows, and only when the connector implementation is a
   * BSentienceConnectorImpl. SystemGuid is always last. For example, a one-entry map with a
   * Sentience connector gives three objects, and a null map with another connector gives only
   * SystemGuid.
   */
  private void buildBodyProperties(JSONWriter writer, BCloudDevice device)
  {
    writer.array();
    // A null map is allowed and simply adds no caller entries; the system entries are still
    // written.
    if (bodyProperty != null)
      getBodyProperty().forEach((key,value) ->
      {
        writer.object();
        writer.key("Key").value(key);
        writer.key("Value").value(value);
        writer.endObject();
      }); 
      
    BICloudConnector connector = device.resolveConnector();
    BConnectorImpl conImpl = connector.getConnectorImpl();
    
    if (conImpl instanceof BSentienceConnectorImpl)
    {
      writer.object();
        writer.key("Key").value("SystemType");
        writer.key("Value").value(((BSentienceConnectorImpl)conImpl).getSystemType());
      writer.endObject();
    }
    writer.object();
      writer.key("Key").value("SystemGuid");
      writer.key("Value").value(connector.getId());
    writer.endObject();
    
    writer.endArray();
  }

  
  private String getId()
  {
    return id;
  }

  private String getCreatedTime()
  {
    return createdTime;
  }


  private String getGeneratorId()
  {
    return generatorId;
  }


  private String getTargetId()
  {
    return targetId;
  }


  private String getTargetContext()
  {
    return targetContext;
  }


  private String getEventType()
  {
    return eventType;
  }


  /**
   * Unwraps the body's type object to the string written under Type; getBodyFormat does the same
   * for Format.
   */
  private String getBodyType()
  {
    return body.getType().getType();
  }


  private String getBodyData()
  {
    return body.getBody();
  }
  
  private String getBodyFormat()
  {
    return body.getFormat().getFormat();
  }
  
  private Map<String, String> getBodyProperty()
  {
    return bodyProperty;
  }

  private final String id;
  
  private final String createdTime; 
  
  private final String generatorId; 
  
  private final String targetId; 
  
  private final String targetContext; 
  
  private final AnnotationBody body; 
  
  /**
   * May be null, which buildBodyProperties allows.
   */
  private Map<String, String> bodyProperty;
  
  private final String eventType;
}
