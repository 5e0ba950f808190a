package com.tridium.nc.devices.sentience;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.devices.sentience.history.HistorySample;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

/**
 * Helpers of the Sentience messages: their message properties and their JSON payloads.
 */
public final class SentienceCloudUtilities
{
  private SentienceCloudUtilities() {}

  /**
   * The properties of a message of the object type and version, from the system of the id. The
   * map may be added to.
   */
  public static Map<String, String> buildProperties(String command, String version, String systemGuid)
  {
    Map<String, String> props = new HashMap<>();
    props.put(SentienceCloudConstants.OBJECTTYPE, command);
    props.put(SentienceCloudConstants.OBJECTVERSION, version);
    props.put(SentienceCloudConstants.SYSTEMGUID, systemGuid);
    return props;
  }

  /**
   * The properties of a message the device sends; the correlation id of the request it answers is
   * taken from the given properties, when they hold one.
   */
  public static Map<String, String> buildProperties(String command, String version, BCloudDevice device, Map<String, Object> properties)
  {
    Map<String, String> props = buildProperties(command, version, device.resolveConnector().getId());
    Object correlationId = properties == null ? null : properties.get(SentienceCloudConstants.CORRELATIONID);
    if (correlationId != null)
    {
      props.put(SentienceCloudConstants.CORRELATIONID, correlationId.toString());
    }
    return props;
  }

  /**
   * The payload of the properties: a JSON object of their values.
   */
  public static String toJson(Map<String, Object> properties)
  {
    return toJsonValue(properties == null ? new HashMap<>() : properties).toString();
  }

  /**
   * A value as JSON: maps as objects, collections and arrays as arrays, point data and alarm
   * records as their objects, plain values as they are, anything else as its text.
   */
  public static Object toJsonValue(Object value)
  {
    if (value == null)
    {
      return JSONObject.NULL;
    }
    if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String ||
        value instanceof Number || value instanceof Boolean)
    {
      return value;
    }
    if (value instanceof Map)
    {
      JSONObject o = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
      {
        o.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
      }
      return o;
    }
    if (value instanceof Collection)
    {
      JSONArray a = new JSONArray();
      for (Object v : (Collection<?>) value)
      {
        a.put(toJsonValue(v));
      }
      return a;
    }
    if (value.getClass().isArray())
    {
      JSONArray a = new JSONArray();
      for (int i = 0; i < Array.getLength(value); i++)
      {
        a.put(toJsonValue(Array.get(value, i)));
      }
      return a;
    }
    if (value instanceof CloudPointData)
    {
      return pointData((CloudPointData) value);
    }
    if (value instanceof BAlarmRecord)
    {
      return alarm((BAlarmRecord) value);
    }
    return String.valueOf(value);
  }

  private static JSONObject pointData(CloudPointData data)
  {
    JSONObject o = new JSONObject();
    o.put(SentienceCloudConstants.POINTID, data.getPointId());
    o.put(SentienceCloudConstants.VALUE, data.getValue());
    if (data.getStatus() != null)
    {
      o.put(SentienceCloudConstants.STATUS, data.getStatus());
    }
    if (data instanceof HistorySample)
    {
      o.put("Timestamp", ((HistorySample) data).getTimestamp());
    }
    return o;
  }

  private static JSONObject alarm(BAlarmRecord record)
  {
    JSONObject o = new JSONObject();
    o.put(SentienceCloudConstants.ALARMID, record.getUuid().toString());
    o.put(SentienceCloudConstants.ALARMCLASS, record.getAlarmClass());
    o.put(SentienceCloudConstants.ALARMSTATE, record.getSourceState().getTag());
    o.put(SentienceCloudConstants.ALARMTRANSITION, record.getAlarmTransition().getTag());
    o.put(SentienceCloudConstants.ACKSTATE, record.getAckState().getTag());
    o.put(SentienceCloudConstants.ACKREQUIRED, record.getAckRequired());
    o.put(SentienceCloudConstants.ACKTIME, time(record.getAckTime()));
    o.put(SentienceCloudConstants.ACKUSER, record.getUser());
    o.put(SentienceCloudConstants.NORMALTIME, time(record.getNormalTime()));
    o.put(SentienceCloudConstants.PRIORITY, record.getPriority());
    o.put(SentienceCloudConstants.CREATEDTIME, time(record.getTimestamp()));
    o.put(SentienceCloudConstants.LASTUPDATETIME, time(record.getLastUpdate()));
    o.put("Source", record.getSource().toString());
    Object text = record.getAlarmData().get("msgText");
    o.put(SentienceCloudConstants.MESSAGE, text == null ? "" : text.toString());
    return o;
  }

  private static Object time(BAbsTime t)
  {
    return t == null || t.isNull() ? JSONObject.NULL : t.encodeToString();
  }
}
