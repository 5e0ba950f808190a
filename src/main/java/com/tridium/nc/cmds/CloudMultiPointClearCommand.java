package com.tridium.nc.cmds;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.security.PermissionException;
import javax.baja.sys.Context;

/**
 * Handles a batch clear of cloud values on many points, reporting a per-point status and splitting
 * the results into messages of at most BATCH_SIZE entries.
 */
public final class CloudMultiPointClearCommand implements ICloudSystemCommand {

  public CloudMultiPointClearCommand(BCloudCommandsDeviceExt module)
  {
    setCommandName("CloudMultiPointClearCommand");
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
    String commandID = commandMsg.getString(device.getConstant("COMMANDID"));

    log.fine(() -> String.format("%s executing %s", commandName, messageId));

    // When the network forbids writes nothing is cleared and no results are added, only the
    // forbidden code.
    if (!device.getNiagaraCloudNetwork().getPointWriteAllowed())
    {
      log.warning(() -> String.format("Attempted to write to Point: access not allowed %s", messageId));
      payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
      payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
      payloadMap.put(device.getConstant("COMMANDID"), commandID);
      return;
    }

    JSONObject msgPayload = new JSONObject(commandMsg.getString(device.getConstant("COMMAND_PAYLOAD")));
    JSONArray points = msgPayload.getJSONArray(device.getConstant("POINTIDS"));

    int msgTotal, lcv;
    Map<String, Object> respProperties;
    // We limit the number of values sent in a single response message, and send multiple response messages
    if (points.length() <= BATCH_SIZE)
    {
      // We don't need to send multiple messages
      respProperties = payloadMap;
      msgTotal = 1;
    }
    else {
      // Ceiling division: 2049 points gives 2 + 1 = 3 messages, while 2048 gives exactly 2.
      msgTotal = points.length() / BATCH_SIZE + (points.length() % BATCH_SIZE == 0 ? 0 : 1);
      // Each intermediate response message gets its own map carrying the correlationID
      respProperties = new HashMap<>();
      respProperties.put(device.getConstant("CORRELATIONID"), messageId);
    }
    respProperties.put(device.getConstant("COMMANDID"), commandID);

    JSONObject pointResults = new JSONObject();
    for (lcv = 0; lcv < points.length(); lcv++)
    {
      String pointID = points.getString(lcv);
      BControlPoint point = CloudUtilities.getPoint(pointID);

      // For each clear, put the result (including any faults) in the message payload, and log the failures
      String status;
      // An unknown ID and a point without write permission get the same status, so the caller
      // cannot tell them apart.
      if (point != null && CloudUtilities.isPointWriteAllowed(device.getNiagaraCloudNetwork(), point, cx)) {
        try
        {
          CloudUtilities.cloudProxy(point).doClearCloudCommand(cx);
          status = "Success";
        }
        catch (PermissionException ignored)
        {
          status = device.getConstant("ERR_ACCESS_NOT_ALLOWED");
          log.warning(() -> String.format("Attempted to clear Point cloud value: access not allowed: %s %s", pointID, messageId));
        }
      }
      else
      {
        status = device.getConstant("ERR_ACCESS_NOT_ALLOWED");
        log.warning(() -> String.format("Attempted to clear Point cloud value: access not allowed: %s %s", pointID, messageId));
      }

      pointResults.put(pointID, status);

      // If we've filled the message and more points remain, send the response message and set up
      // for the next.  We set the response code, error message, and sequence number here.
      if (lcv % BATCH_SIZE == BATCH_SIZE - 1 && lcv != points.length() - 1)
      {
        respProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
        respProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
        // Intermediate messages are numbered from 0; index 1023 gives 0, index 2047 gives 1.
        respProperties.put("sequenceNum", lcv / BATCH_SIZE);
        respProperties.put("segmentTotal", msgTotal);
        respProperties.put("PointClearDetails", pointResults);
        this.device.getCommands().sendResponse(respProperties, commandID, commandName);
        // A fresh object is needed because the sent map still holds the old one.
        pointResults = new JSONObject();

        // If few enough points are left, we use the message we were passed by the enterprise to send the
        // results, which preserves the original message properties.  Otherwise we create a new message and
        // set the correlationID.
        if (points.length() - lcv - 1 <= BATCH_SIZE)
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
    payloadMap.put("PointClearDetails", pointResults);

    log.fine(() -> String.format("%s complete %s", commandName, messageId));
  }

  //region Private Data Members
  private String commandName;
  private BCloudDevice device;

  private final static Logger log = Logger.getLogger("ncloud.command");

  private final static int BATCH_SIZE = 1024;   // After a max of this many values, we split the response into multiple messages

  //endregion
}
