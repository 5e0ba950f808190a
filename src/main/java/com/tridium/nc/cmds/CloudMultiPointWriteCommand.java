package com.tridium.nc.cmds;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.point.BCloudPointDeviceExt;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.security.PermissionException;
import javax.baja.sys.Context;

/**
 * Batch write of values to many points, each entry holding a point ID and a "Value", with results
 * split into messages of at most BATCH_SIZE entries.
 */
public final class CloudMultiPointWriteCommand implements ICloudSystemCommand {

  public CloudMultiPointWriteCommand(BCloudCommandsDeviceExt module)
  {
    setCommandName("CloudMultiPointWriteCommand");
    register(module);
    device = (BCloudDevice) module.getDevice();
  }

  @Override
  public void setCommandName(String cmdName)
  {
    this.commandName = cmdName;
  }

  @Override
  public String getCommandName()
  {
    return this.commandName;
  }

  @Override
  public void runCommand(JSONObject commandMsg, Map<String, Object> payloadMap, Context cx)
  {
    String messageId = (String) payloadMap.get(device.getConstant("CORRELATIONID"));

    log.fine(() -> String.format("%s executing %s", commandName, messageId));

    // See if writes are allowed at all.  If the Cloud Network doesn't allow writing to points, there are no points that can be written
    // Put the error message in the payload and send it back immediately
    String commandID = commandMsg.getString(device.getConstant("COMMANDID"));
    // A network-wide write ban returns the forbidden code without touching any point.
    if (!device.getNiagaraCloudNetwork().getPointWriteAllowed())
    {
      log.warning(() -> String.format("Attempted to write to Point: access not allowed %s", messageId));
      payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
      payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
      payloadMap.put(device.getConstant("COMMANDID"), commandID);
      return;
    }

    JSONObject msgPayload = new JSONObject(commandMsg.getString(device.getConstant("COMMAND_PAYLOAD")));
    JSONArray pointWrites = msgPayload.getJSONArray(device.getConstant("POINTWRITES"));

    int msgTotal, lcv;
    Map<String, Object> respProperties;
    // We limit the number of values sent in a single response message, and send multiple response messages
    if (pointWrites.length() <= BATCH_SIZE)
    {
      // We don't need to send multiple messages
      respProperties = payloadMap;
      msgTotal = 1;
    }
    else {
      // Ceiling division: 1025 writes gives 1 + 1 = 2 messages.
      msgTotal = pointWrites.length() / BATCH_SIZE + (pointWrites.length() % BATCH_SIZE == 0 ? 0 : 1);
      // Each intermediate response message gets its own map carrying the correlationID
      respProperties = new HashMap<>();
      respProperties.put(device.getConstant("CORRELATIONID"), messageId);
    }
    respProperties.put(device.getConstant("COMMANDID"), commandID);

    // For each write, put the result (including any faults) in the message payload, and log the failures
    JSONObject pointResults = new JSONObject();
    for (lcv = 0; lcv < pointWrites.length(); lcv++)
    {
      // Each array element must be an object; any other type makes this cast throw and ends the
      // whole command.
      JSONObject pPointObj = (JSONObject) pointWrites.get(lcv);
      String pPointID = (String) pPointObj.get(device.getConstant("POINTID"));
      BControlPoint pxPoint = CloudUtilities.getPoint(pPointID);

      // For each write, put the result (including any faults) in the message payload, and log the failures
      String status;
      if (pxPoint != null && CloudUtilities.isPointWriteAllowed(device.getNiagaraCloudNetwork(), pxPoint, cx)) {
        try
        {
          // A false return means the value was rejected for this point; other entries still
          // proceed.
          if (BCloudPointDeviceExt.writePoint(pxPoint, pPointObj.get("Value"), messageId, cx))
            status = "Success";
          else
            status = "Error: Invalid point value";
        }
        catch (PermissionException ignored)
        {
          status = device.getConstant("ERR_ACCESS_NOT_ALLOWED");
          log.warning(() -> String.format("Attempted to write to Point: access not allowed: %s %s", pPointID, messageId));
        }
      }
      else
      {
        status = device.getConstant("ERR_ACCESS_NOT_ALLOWED");
        log.warning(() -> String.format("Attempted to write to Point: access not allowed: %s %s", pPointID, messageId));
      }

      // A repeated point ID overwrites its earlier status within the same block.
      pointResults.put(pPointID, status);

      // If we've filled the message and more points remain, send the response message and set up
      // for the next.  We set the response code, error message, and sequence number here.
      if (lcv % BATCH_SIZE == BATCH_SIZE - 1 && lcv != pointWrites.length() - 1)
      {
        respProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
        respProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
        respProperties.put("sequenceNum", lcv / BATCH_SIZE);
        respProperties.put("segmentTotal", msgTotal);
        respProperties.put("PointWriteDetails", pointResults);
        this.device.getCommands().sendResponse(respProperties, commandID, commandName);
        pointResults = new JSONObject();

        // If few enough points are left, we use the message we were passed by the enterprise to send the
        // results, which preserves the original message properties.  Otherwise we create a new message and
        // set the correlationID.
        if (pointWrites.length() - lcv - 1 <= BATCH_SIZE)
          respProperties = payloadMap;
        else
        {
          respProperties = new HashMap<>();
          respProperties.put(device.getConstant("CORRELATIONID"), messageId);
        }
        respProperties.put(device.getConstant("COMMANDID"), commandID);
      }

    }

    // In all cases the last response payload is the last message sent, and sent from the payloadMap sent by the enterprise
    payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
    payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
    // The last message carries the zero-based index of the final segment, under the same key as
    // the intermediate messages.
    payloadMap.put("sequenceNum", msgTotal - 1);
    payloadMap.put("segmentTotal", msgTotal);
    payloadMap.put("PointWriteDetails", pointResults);

    log.fine(() -> String.format("%s complete %s",  commandName, messageId));
  }

  //region Private Data Members
  private String commandName;
  private BCloudDevice device;

  private final static Logger log = Logger.getLogger("ncloud.command");
  private final static int BATCH_SIZE = 1024;   // After a max of this many values, we split the response into multiple messages

  //endregion
}
