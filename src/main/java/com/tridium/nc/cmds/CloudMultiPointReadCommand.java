package com.tridium.nc.cmds;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * Batch read of many points, returning status and value per point in messages of at most
 * BATCH_SIZE entries.
 */
public final class CloudMultiPointReadCommand implements ICloudSystemCommand {

  public CloudMultiPointReadCommand(BCloudCommandsDeviceExt module)
  {
    setCommandName("CloudMultiPointReadCommand");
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
    String commandID = commandMsg.getString(device.getConstant("COMMANDID"));

    // A network-wide read ban stops the whole command before any point is looked up.
    if (!device.getNiagaraCloudNetwork().getPointReadAllowed())
    {
      log.warning(() -> String.format("Attempted to read from Point: access not allowed %s", messageId));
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
      // Ceiling division: 3000 points gives 2 + 1 = 3 messages.
      msgTotal = points.length() / BATCH_SIZE + (points.length() % BATCH_SIZE == 0 ? 0 : 1);
      // Each intermediate response message gets its own map carrying the correlationID
      respProperties = new HashMap<>();
      respProperties.put(device.getConstant("CORRELATIONID"), messageId);
    }
    respProperties.put(device.getConstant("COMMANDID"), commandID);

    // For each read, put the result (including any faults) in the message payload, and log the failures
    JSONObject pointResults = new JSONObject();
    for (lcv = 0; lcv < points.length(); lcv++)
    {
      String pointString = points.getString(lcv);
      BControlPoint pxPoint = CloudUtilities.getPoint(pointString);
      // Unknown IDs and unreadable points are reported the same way, with only a status entry and
      // no value.
      if (pxPoint != null && CloudUtilities.isPointReadAllowed(device.getNiagaraCloudNetwork(), pxPoint, cx))
      {
        BStatusValue pointValue = CloudUtilities.cloudProxy(pxPoint).getPointValue();

        JSONObject jObj = new JSONObject();
        jObj.put(device.getConstant("STATUS"), CloudUtilities.toStatusString(pointValue.getStatus()));
        // The value is sent as its string form, whatever the point type.
        jObj.put(device.getConstant("VALUE"), pointValue.getValueValue().toString());
        pointResults.put(pointString, jObj);
      }
      else
      {
        log.warning(() -> String.format("Attempted to read to Point: access not allowed: %s %s", pointString, messageId));
        pointResults.put(pointString, new JSONObject().put(device.getConstant("STATUS"), device.getConstant("ERR_ACCESS_NOT_ALLOWED")));
      }

      // If we've filled the message and more points remain, send the response message and set up
      // for the next.  We set the response code, error message, and sequence number here.
      if (lcv % BATCH_SIZE == BATCH_SIZE - 1 && lcv != points.length() - 1)
      {
        respProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
        respProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
        respProperties.put("sequenceNum", lcv / BATCH_SIZE);
        respProperties.put("segmentTotal", msgTotal);
        respProperties.put("PointValues", pointResults);
        this.device.getCommands().sendResponse(respProperties, commandID, commandName);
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
    payloadMap.put("PointValues", pointResults);

    log.fine(() -> String.format("%s complete %s",  commandName, messageId));
  }

  //region Private Data Members
  private String commandName;
  private final BCloudDevice device;

  private final static Logger log = Logger.getLogger("ncloud.command");
  private final static Lexicon LEX = Lexicon.make("nCloudDriver");

  private final static int BATCH_SIZE = 1024;   // After a max of this many values, we split the response into multiple messages

  //endregion
}
