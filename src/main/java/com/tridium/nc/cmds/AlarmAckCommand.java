/*
 * Handles an alarm-acknowledge command. The constructor names the command, registers it with the
 * commands extension and keeps that extension's cloud device. runCommand reads the command id, the
 * calling id and a JSON payload holding the alarm id and the acknowledger name. It asks the
 * device's alarm extension to acknowledge the alarm and writes the outcome into the caller's
 * response map. Except for AlarmId, IsSuccessful and Message, every key is looked up through the
 * device's named constants.
 */
package com.tridium.nc.cmds;

import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.alarms.BCloudAlarmExt;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BString;
import javax.baja.sys.Context;

/**
 * The AlarmAckCommand acknowledges an alarm of the cloud device on request
 * of a calling application.
 */
public final class AlarmAckCommand
        implements ICloudSystemCommand
{
  public AlarmAckCommand(BCloudCommandsDeviceExt ext)
  {
    setCommandName("AlarmAckCommand");
    register(ext);
    // The extension's device is cast to BCloudDevice, so a device of any other type throws
    // ClassCastException here.
    device = (BCloudDevice) ext.getDevice();
  }

  @Override
  public void setCommandName(String cmdName)
  {
    commandName = cmdName;
  }

  @Override
  public String getCommandName()
  {
    return commandName;
  }

  @Override
  public void runCommand(JSONObject commandProperties,
                         Map<String, Object> responseProperties,
                         Context cx)
  {
    String messageId = (String) responseProperties.get(device.getConstant("CORRELATIONID"));
    log.fine(() -> String.format("%s executing %s", commandName, messageId));
    BCloudAlarmExt alarmExt = device.getAlarms();
    
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    responseProperties.put(device.getConstant("COMMANDID"), commandID);

    // The payload arrives as a JSON string nested inside the command properties, so it is parsed a
    // second time before the alarm id and acknowledger name can be read.
    JSONObject payload = new JSONObject(commandProperties.getString(device.getConstant("COMMAND_PAYLOAD")));
    String alarmId = payload.getString(device.getConstant("ALARMID"));
    BString appId = BString.make(commandProperties.getString(device.getConstant("CALLINGID")));
    BString appName = BString.make(payload.getString(device.getConstant("ALARMACKNAME")));

    BCloudAlarmExt.AckHelper result = alarmExt.acknowledgeAlarm(alarmId, appId, appName, messageId, cx);

    //build desired response
    responseProperties.put("AlarmId", alarmId);
    responseProperties.put("IsSuccessful", result.getStatus());
    responseProperties.put("Message", result.getMessage());
    // The response code and error message always report OK; whether the acknowledgement worked
    // shows only in IsSuccessful and Message.
    responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
    responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
    log.fine(() -> String.format("%s complete %s", commandName, messageId));
  }

  private static final Logger log = Logger.getLogger("ncloud.command");

  private String commandName;
  private BCloudDevice device;
}
