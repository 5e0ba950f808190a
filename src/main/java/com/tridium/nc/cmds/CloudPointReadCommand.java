/*
 * Reads the status and value of one control point and reports the outcome by filling the caller's
 * payloadMap in place; runCommand returns nothing. The constructor names the command, registers it
 * with the commands extension and keeps that extension's device, which supplies every key and code
 * through getConstant and getNumericConstant. runCommand parses the point id from the JSON text in
 * the command payload, looks up the point, applies the per-point read check, and writes either a
 * status/value object or a forbidden error into the map.
 */
package com.tridium.nc.cmds;

import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;

public final class CloudPointReadCommand implements ICloudSystemCommand {
  public CloudPointReadCommand(BCloudCommandsDeviceExt module)
  {
    setCommandName("CloudPointReadCommand");
    register(module);
    // The cast assumes the extension's device is a BCloudDevice; the constant lookups and the
    // network's read check in runCommand all go through it.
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

    JSONObject msgPayload = new JSONObject(commandMsg.getString(device.getConstant("COMMAND_PAYLOAD")));
    String pointString = msgPayload.getString(device.getConstant("POINTID"));

    // Get the point
    BControlPoint pxPoint = CloudUtilities.getPoint(pointString);
    String commandID = commandMsg.getString(device.getConstant("COMMANDID"));
    // The command id is copied before branching so that success and both error replies carry it.
    payloadMap.put(device.getConstant("COMMANDID"), commandID);
    // A missing point (null) and a denied read both end with the forbidden code and message, so
    // the reply cannot tell them apart; only the denied case logs a warning.
    if (pxPoint != null ) {
      if (CloudUtilities.isPointReadAllowed(device.getNiagaraCloudNetwork(), pxPoint, cx)) {
        BStatusValue pointValue = CloudUtilities.cloudProxy(pxPoint).getPointValue();

        JSONObject jObj = new JSONObject();
        jObj.put(device.getConstant("STATUS"), CloudUtilities.toStatusString(pointValue.getStatus()));
        jObj.put(device.getConstant("VALUE"), pointValue.getValueValue().toString());

        // The result is keyed by the requested point id itself, beside the fixed keys in the same
        // map.
        payloadMap.put(pointString, jObj);
        payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
        payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
      }
      else {
        log.warning(() -> String.format("Attempted to read from Point: access not allowed %s", messageId));
        payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
        payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
      }
    } else {
      //Point wasn't found on server, return error
      payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
      payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
    }

    log.fine(() -> String.format("%s complete %s", commandName, messageId));
  }

  //region Private Data Members
  private String commandName;
  private final BCloudDevice device;

  private final static Logger log = Logger.getLogger("ncloud.command");

  //endregion
}
