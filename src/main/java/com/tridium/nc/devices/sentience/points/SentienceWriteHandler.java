/*
 * Carries out point writes requested by the Sentience cloud and sends acknowledgments back. A
 * single write resolves the point from its unescaped PointId, checks write permission, writes the
 * value and sends one result string. A multi write loops over the PointWrites array, builds one
 * CloudMultiPointData per entry in request order, and sends them all in a single response.
 * Responses go out only when CloudUtilities.canSendMessage allows it. Sending is asynchronous, and
 * its outcome is logged when the returned future completes.
 */
package com.tridium.nc.devices.sentience.points;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudWriteHandler;
import com.tridium.nc.point.BCloudPointDeviceExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.SlotPath;
import javax.baja.security.PermissionException;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * This class handles Point Writes for Sentience
 *
 */
public class SentienceWriteHandler implements CloudWriteHandler
{
  
  public SentienceWriteHandler(BCloudDevice cloudConnectorDevice)
  {
    this.cloudConnectorDevice = cloudConnectorDevice;
  }

  @Override
  public void handleWriteAndReponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx)
  {
    // PointId arrives slot-path escaped and is unescaped before the point lookup.
    String sentiencePointId = (String)request.getData("PointId");
    BControlPoint pxPoint = CloudUtilities.getPoint(SlotPath.unescape(sentiencePointId));
    
    // An unknown point and a denied write both take the else branch, so the cloud gets the same
    // "Access Not Allowed" reply for either case.
    if (pxPoint != null && CloudUtilities.isPointWriteAllowed(cloudConnectorDevice.getNiagaraCloudNetwork(), pxPoint, cx))
    {
      try
      {
        // A false result becomes "Invalid point value". A PermissionException thrown during the
        // write becomes "Access Not Allowed", the same reply as a failed permission check.
        if (writePoint(pxPoint, request.getData("Value"), cloudMessageIdentifier, cx))
        {
          handleResponse(request, cloudMessageIdentifier, "Success"); 
        }
        else
        {
          handleResponse(request, cloudMessageIdentifier, "Error: Invalid point value");
        }
      }
      catch (PermissionException e)
      {
        handleResponse(request, cloudMessageIdentifier, "Error: Access Not Allowed");
        log.warning(() -> String.format(LEX.getText("accessNotAllowed"), Objects.toString(request.getData("PointId"))) + " " + cloudMessageIdentifier);
      }
    }
    else
    {
      handleResponse(request, cloudMessageIdentifier, "Error: Access Not Allowed");
      log.warning(() -> String.format(LEX.getText("accessNotAllowed"), Objects.toString(request.getData("PointId"))) + " " + cloudMessageIdentifier);
    }
  }

  /**
   * Writes the point through BCloudPointDeviceExt, passing along
   * the cloudMessageIdentifier.
   */
  private boolean writePoint(BControlPoint pxPoint, Object objValue, String cloudMessageIdentifier, Context cx)
  {
    return BCloudPointDeviceExt.writePoint(pxPoint, objValue, cloudMessageIdentifier, cx);
  }

  /**
   * Handles the ack response for the sentience cloud
   * @param request the write request
   * @param cloudMessageIdentifier the id of the request message
   * @param result the result text sent back
   */
  private void handleResponse(CloudDecodeMsg request, String cloudMessageIdentifier, String result)
  {
    // The connector is resolved before the send check, even though it is only used when a message
    // is sent.
    BICloudConnector connector = cloudConnectorDevice.resolveConnector();

    // When sending is not allowed, nothing is sent or logged here. By that point the point may
    // already have been written.
    if (CloudUtilities.canSendMessage(cloudConnectorDevice))
    {
      // only generate this message if we care to
      CloudEncodeMsg ackResponse = cloudConnectorDevice.getFactory().createPointWriteResponseMsg();
      
      Map<String, Object> properties = new HashMap<>();
      properties.put("Result", result);

      Map<String, Object> ackProperties = new HashMap<>();
      ackProperties.put("CorrelationId", cloudMessageIdentifier);
      
      // The ack carries the result text in the body and the request id as CorrelationId in the
      // headers. Delivery success or failure is logged only when the future completes.
      connector.sendMessage(ackResponse.encode(properties), ackResponse.getProperties(ackProperties))
            .whenComplete((resp, err) ->{ 
        if (err != null)
           log.warning(String.format("failed to write point values %s %s", err.getMessage(), cloudMessageIdentifier)); 
        else	
           log.fine("Point values set successfully " + cloudMessageIdentifier); 
              });
      // Logged right after sending starts, whatever the eventual delivery outcome.
      log.info(String.format("Sentience point write completed with %s %s", result, cloudMessageIdentifier));
    } 
  }

  /**
   * This method handles the multi write request from the cloud.
   */
  @Override
  public void handleMultiWriteAndReponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx)
  {
    BICloudConnector connector = cloudConnectorDevice.resolveConnector();

    // Unlike the single write, this check gates the writes themselves: when sending is not
    // allowed, no point in the batch is written.
    if (CloudUtilities.canSendMessage(cloudConnectorDevice))
    {
      List<CloudMultiPointData> acknowledgments; 
      acknowledgments = new ArrayList<>();
      
      JSONArray points = (JSONArray)request.getData("PointWrites");
      // A network-wide denial is logged once here. The flag then only suppresses the per-point
      // warnings, while isPointWriteAllowed still decides each point.
      boolean networkPointWriteAllowed = true;
      
      if (!cloudConnectorDevice.getNiagaraCloudNetwork().getPointWriteAllowed())
      {
        log.warning(() -> String.format(LEX.getText("accessNotAllowed"), "network point read") + " " + cloudMessageIdentifier);
        networkPointWriteAllowed = false;
      }

      // For example, a request with an unknown id A followed by a writable point B gives the
      // acknowledgments [(A, "Error: Access Not Allowed"), (B, "Success")], in request order.
      for (int i = 0; i < points.length(); i++) // for each point write requested
      {
        JSONObject point = (JSONObject) points.get(i);
        // The escaped id is kept and echoed back in the acknowledgment so the cloud can match each
        // entry.
        String sentiencePointId = (String)point.get("PointId");
        BControlPoint pxPoint = CloudUtilities.getPoint(SlotPath.unescape(sentiencePointId));
        
        if (pxPoint != null && CloudUtilities.isPointWriteAllowed(cloudConnectorDevice.getNiagaraCloudNetwork(), pxPoint, cx))
        {
          try
          {
            if (writePoint(pxPoint, point.get("Value"), cloudMessageIdentifier, cx)) 
            {
              acknowledgments.add(new CloudMultiPointData(sentiencePointId, "Success", null));
            }               
            else
            {
              acknowledgments.add(new CloudMultiPointData(sentiencePointId, "Error: Invalid point value", null)); 
            }
          }
          catch (PermissionException ignored)
          {
            acknowledgments.add(new CloudMultiPointData(sentiencePointId, "Error: Access Not Allowed", null)); 
            log.warning(() -> String.format(LEX.getText("accessNotAllowed"), sentiencePointId) + " " + cloudMessageIdentifier);
          }
        }
        else
        {         
         acknowledgments.add(new CloudMultiPointData(sentiencePointId, "Error: Access Not Allowed", null));
          
         if (networkPointWriteAllowed)
           log.warning(() -> String.format(LEX.getText("accessNotAllowed"), sentiencePointId) + " " + cloudMessageIdentifier);
        }
      }
      
      // One response covers the whole batch, including failed entries.
      handleMultiResponse(connector, cloudMessageIdentifier, acknowledgments); 
    }
  }

  /**
   * Sends the acknowledgments as the PointValues body with CorrelationId set to the request id. It
   * does not check canSendMessage itself; handleMultiWriteAndReponse calls it only after that
   * check passes.
   */
  public void handleMultiResponse(BICloudConnector connector, String cloudMessageIdentifier, List<CloudMultiPointData> acknowledgments)
  {
    CloudEncodeMsg ackResponse = cloudConnectorDevice.getFactory().createMultiPointWriteResponseMsg();
    
    Map<String, Object> properties = new HashMap<>();
    properties.put("PointValues", acknowledgments);

    Map<String, Object> ackProperties = new HashMap<>();
    ackProperties.put("CorrelationId", cloudMessageIdentifier);
    
    connector.sendMessage(ackResponse.encode(properties), ackResponse.getProperties(ackProperties))
         .whenComplete((resp, err) ->{ 
      if (err != null)
         log.warning(String.format("failed to write point values %s %s", err.getMessage(), cloudMessageIdentifier)); 
      else
         log.fine("Point values set successfully " + cloudMessageIdentifier);
            });
  
    // The count is the number of acknowledgment entries, one per requested point, and is logged
    // before delivery completes.
    log.info(String.format("Sentience multi point write completed for %d points %s", acknowledgments.size(), cloudMessageIdentifier));
  }
  
  /**
   * Shared by every handler instance; the lexicon supplies the format text for the access-denied
   * warnings.
   */
  private static final Logger log = Logger.getLogger("ncloud.point");
  private static final Lexicon LEX = Lexicon.make("nCloudDriver");
  private final BCloudDevice cloudConnectorDevice;
  

}
