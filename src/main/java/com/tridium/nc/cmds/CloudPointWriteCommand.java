/*
 * Writes one value to one control point and reports the outcome by filling the caller's payloadMap
 * in place. The constructor names the command, registers it and keeps the extension's device for
 * constant lookups and the network. runCommand parses the JSON payload, looks up the point by id,
 * applies only the per-point write check, and then hands the raw value to
 * BCloudPointDeviceExt.writePoint. Every outcome marks the point id "Success" or "Fail" and sets a
 * response code and message; missing points, denied checks and PermissionException all share
 * handleForbiddenResponse.
 */
package com.tridium.nc.cmds;

import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.point.BCloudPointDeviceExt;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.security.PermissionException;
import javax.baja.sys.Context;

public final class CloudPointWriteCommand implements ICloudSystemCommand {

  public CloudPointWriteCommand(BCloudCommandsDeviceExt module)
  {
    setCommandName("CloudPointWriteCommand");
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

    JSONObject msgPayload = new JSONObject(commandMsg.getString(device.getConstant("COMMAND_PAYLOAD")));
    String pointString = msgPayload.getString(device.getConstant("POINTID"));

    // Get the point
    BControlPoint pxPoint = CloudUtilities.getPoint(pointString);
    String commandID = commandMsg.getString(device.getConstant("COMMANDID"));
    // Set before any branch, so every reply carries the command id.
    payloadMap.put(device.getConstant("COMMANDID"), commandID);
    if (pxPoint != null) {
      if (CloudUtilities.isPointWriteAllowed(device.getNiagaraCloudNetwork(), pxPoint, cx)) {
        try
        {
          // The value goes through as whatever JSON type the payload holds; a false return from
          // writePoint means the value was rejected.
          if (BCloudPointDeviceExt.writePoint(pxPoint, msgPayload.get(device.getConstant("VALUE")), messageId, cx)) {
            payloadMap.put(pointString, "Success");
            payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
            payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
          }
          else {
            payloadMap.put(pointString, "Fail");
            payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_GENERAL"));
            // This message is a literal string, not a device constant like the other replies use.
            payloadMap.put(device.getConstant("ERROR_MESSAGE"), "Error: Invalid point value.");
          }
        }
        catch (PermissionException ignored)
        {
          // A permission failure raised during the write itself gets the same forbidden reply as a
          // failed check.
          handleForbiddenResponse(payloadMap, pointString, "access not allowed", messageId);
        }
      }
      else
      {
        handleForbiddenResponse(payloadMap, pointString, "access not allowed", messageId);
      }
    } else {
      handleForbiddenResponse(payloadMap, pointString, "access not allowed", messageId);
    }

    log.fine(() -> String.format("%s complete %s",  commandName, messageId));
  }

  /**
   * The err text only reaches the log; the payload always gets ERR_ACCESS_NOT_ALLOWED, and the
   * logged line omits the point id.
   */
  private void handleForbiddenResponse(Map<String, Object> payloadMap, String pointString, String err, String messageId)
  {
    log.warning(() -> String.format("Attempted to write to Point failed: %s %s", err, messageId));
    payloadMap.put(pointString, "Fail");
    payloadMap.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
    payloadMap.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
  }

  //region Private Data Members
  private String commandName;
  private BCloudDevice device;

  private final static Logger log = Logger.getLogger("ncloud.command");
  //endregion
}
