/*
 * Answers the cloud's single-point and multi-point read requests. Each named point is looked up
 * and checked by readPoint, and its value and status are turned into strings. send then encodes
 * the reply with a message made by the device factory and passes it to the connector, with the
 * request's identifier as CorrelationId. Both handlers share readPoint and send and keep no state
 * except the cloud device, so one handler can serve requests in any order.
 */
package com.tridium.nc.devices.sentience.points;

import com.tridium.json.JSONArray;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudReadHandler;
import com.tridium.nc.history.HistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * This class handles Point Reads for Sentience: the points the request names are read when the
 * network, the point's ord and the caller's permissions allow it, and the values (or the refusal)
 * are sent back to the cloud tied to the request by its CorrelationId.
 */
public class SentienceReadHandler
  implements CloudReadHandler
{
  public SentienceReadHandler(BCloudDevice cloudConnectorDevice)
  {
    this.cloudConnectorDevice = cloudConnectorDevice;
  }

  @Override
  public void handleResponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx)
  {
    // PointId may be missing. readPoint then returns null, and the reply carries only the refusal
    // Status, with no Value.
    String sentiencePointId = (String) request.getData("PointId");
    Map<String, Object> properties = new HashMap<>();
    properties.put("PointId", sentiencePointId);
    BStatusValue value = readPoint(sentiencePointId, cloudMessageIdentifier, cx);
    if (value != null)
    {
      properties.put("Value", HistoryUtil.getStringValue(value.getValueValue()));
      properties.put("Status", CloudUtilities.toStatusString(value.getStatus()));
    }
    else
    {
      properties.put("Status", "Error: Access Not Allowed");
    }
    send(cloudConnectorDevice.getFactory().createPointReadResponseMsg(), properties, cloudMessageIdentifier);
  }

  @Override
  public void handleMultiResponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx)
  {
    // PointIds must be a JSON array of strings. Each id is read on its own, so a refused id gets
    // an error entry and the others are still read, in the request's order.
    JSONArray pointIds = (JSONArray) request.getData("PointIds");
    List<CloudMultiPointData> values = new ArrayList<>();
    for (int i = 0; i < pointIds.length(); i++)
    {
      String sentiencePointId = pointIds.getString(i);
      BStatusValue value = readPoint(sentiencePointId, cloudMessageIdentifier, cx);
      if (value != null)
      {
        values.add(new CloudMultiPointData(sentiencePointId, HistoryUtil.getStringValue(value.getValueValue()),
                                           CloudUtilities.toStatusString(value.getStatus())));
      }
      else
      {
        // A refused point carries the error text as its value and a null status.
        values.add(new CloudMultiPointData(sentiencePointId, "Error: Access Not Allowed", null));
      }
    }
    Map<String, Object> properties = new HashMap<>();
    properties.put("PointValues", values);
    send(cloudConnectorDevice.getFactory().createMultiPointReadResponseMsg(), properties, cloudMessageIdentifier);
  }

  /**
   * The value of the point of the id (escaped as a slot path), or null when there is no such cloud
   * point or it may not be read.
   */
  private BStatusValue readPoint(String sentiencePointId, String cloudMessageIdentifier, Context cx)
  {
    // The id arrives escaped as a slot path and is unescaped before the lookup. A null id skips
    // the lookup entirely.
    BControlPoint pxPoint = sentiencePointId == null ? null : CloudUtilities.getPoint(SlotPath.unescape(sentiencePointId));
    if (pxPoint != null && CloudUtilities.isPointReadAllowed(cloudConnectorDevice.getNiagaraCloudNetwork(), pxPoint, cx))
    {
      // The value is taken from the point's cloud proxy rather than read from the point itself.
      return CloudUtilities.cloudProxy(pxPoint).getPointValue();
    }
    // The message is built in a supplier, so it is formatted only when warnings are logged.
    log.warning(() -> String.format(LEX.getText("accessNotAllowed"), sentiencePointId) + " " + cloudMessageIdentifier);
    return null;
  }

  private void send(CloudEncodeMsg response, Map<String, Object> properties, String cloudMessageIdentifier)
  {
    // When the device may not send, the reply is dropped without any log entry.
    if (!CloudUtilities.canSendMessage(cloudConnectorDevice))
    {
      return;
    }
    Map<String, Object> ackProperties = new HashMap<>();
    ackProperties.put("CorrelationId", cloudMessageIdentifier);
    // The body comes from encode and the message properties from the ack properties. Sending is
    // asynchronous, and a failure is only logged, never retried.
    cloudConnectorDevice.resolveConnector().sendMessage(response.encode(properties), response.getProperties(ackProperties))
      .whenComplete((resp, err) -> {
        if (err != null)
          log.warning(String.format("failed to send point values %s %s", err.getMessage(), cloudMessageIdentifier));
        else
          log.fine("Point values sent successfully " + cloudMessageIdentifier);
      });
  }

  private static final Logger log = Logger.getLogger("ncloud.point");
  private static final Lexicon LEX = Lexicon.make("nCloudDriver");
  private final BCloudDevice cloudConnectorDevice;
}
