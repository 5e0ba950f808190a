/*
 * Acknowledges a batch of alarms named in a command payload and reports a result for each.
 * runCommand parses the JSON payload string and acknowledges each alarm id through the device's
 * alarm extension, passing the calling id and the acknowledger name. It collects the per-alarm
 * outcomes under the ALARMS response key.
 */
package com.tridium.nc.cmds;

import static java.lang.String.format;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.alarms.BCloudAlarmExt;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BString;
import javax.baja.sys.Context;

/**
 * The Alarm ack batch cloud driver command.
 */
public final class BatchAlarmAckCommand
  implements ICloudSystemCommand
{
  /**
   * Creates the command and registers it with the given extension.
   *
   * @param ext - The Cloud Commands Device Extension
   */
  public BatchAlarmAckCommand(BCloudCommandsDeviceExt ext)
  {
    // Registers under this name, which must arrive as the command name for a request to reach this
    // command.
    setCommandName("BatchAlarmAckCommand");
    this.register(ext);
    this.device = (BCloudDevice) ext.getDevice();
  }

  /////////////////////////////////////////////////////////////////
// Methods from ICloudSystemCommand
/////////////////////////////////////////////////////////////////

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
  public void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    String messageId = (String)responseProperties.get(device.getConstant("CORRELATIONID"));
    log.fine(()->format("%s executing %s", commandName, messageId));

    BCloudAlarmExt alarmExt = device.getAlarms();

    // command id needed for response
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    responseProperties.put(device.getConstant("COMMANDID"), commandID);

    // The payload arrives as a JSON string and is parsed here. Bad JSON or a missing key throws,
    // and the extension reports that as 500.
    JSONObject payload = new JSONObject(commandProperties.getString(device.getConstant("COMMAND_PAYLOAD")));
    JSONArray alarmIds = payload.getJSONArray(device.getConstant("ALARMS"));


    BString appId = BString.make(commandProperties.getString(device.getConstant("CALLINGID")));
    BString appName = BString.make(payload.getString(device.getConstant("ALARMACKNAME")));

    JSONObject ackResults = new JSONObject();
    // Each id is acknowledged on its own, so one failure does not stop the rest. A repeated id
    // overwrites its earlier entry, and an empty list yields an empty result object.
    for (int i = 0; i < alarmIds.length(); i++)
    {
      String alarmId = alarmIds.getString(i);
      BCloudAlarmExt.AckHelper result = alarmExt.acknowledgeAlarm(alarmId, appId, appName, messageId, cx);
      ackResults.put(alarmId, new JSONObject()
        .put("IsSuccessful", result.getStatus())
        .put("Message", result.getMessage()));
    }
    responseProperties.put(device.getConstant("ALARMS"), ackResults);
    // The overall code is OK whatever the individual outcomes; per-alarm success is reported only
    // inside the ALARMS object.
    responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
    responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
    log.fine(()->format("%s complete %s", commandName, messageId));
  }


  private String commandName;
  private BCloudDevice device;
  private static final Logger log = Logger.getLogger("ncloud.command");

}
