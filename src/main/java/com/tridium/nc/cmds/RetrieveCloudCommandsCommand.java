/*
 * Answers a cloud request for the names of the commands held by the device's commands extension,
 * but only for callers with admin read on that extension. The command id is echoed first so that
 * it appears in both the denied and the successful response.
 */
package com.tridium.nc.cmds;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.security.BPermissions;
import javax.baja.sys.Context;

public class RetrieveCloudCommandsCommand
  implements ICloudSystemCommand
{
  public RetrieveCloudCommandsCommand(BCloudCommandsDeviceExt commands)
  {
    setCommandName("RetrieveCloudCommandsCommand");
    register(commands);
    device = (BCloudDevice) commands.getDevice();
  }

  @Override
  public void setCommandName(String cmdName)
  {
    this.commandName = cmdName;
  }
  
  @Override
  public String getCommandName()
  {
    return commandName;
  }
  
  @Override
  public void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    //log the command received
    String messageId = (String)responseProperties.get(device.getConstant("CORRELATIONID"));

    log.fine(() ->  String.format("%s executing %s", commandName, messageId));
    
    // echo the command id in the response
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    responseProperties.put(device.getConstant("COMMANDID"), commandID);

    // Permissions are evaluated for cx on the commands extension itself. A caller with only
    // operator rights therefore gets forbidden and no list.
    if (!device.getCommands().getPermissions(cx).has(BPermissions.adminRead))
    {
      log.info(() -> String.format("%s called with insufficient permissions %s", commandName, messageId));
      responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
      responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
      log.fine(() -> String.format("%s complete %s", commandName, messageId));
      return;
    }

    JSONArray commandArray = new JSONArray();
    // Each name goes into the JSON array in the set's iteration order. An empty set yields an
    // empty array with an OK code.
    for ( String command : device.getCommands().getCommandSet() )
    {
      commandArray.put(command);
    }
    
    responseProperties.put("commands", commandArray);
    // The codes here are put as numbers, whereas InvokeCommand puts them as strings.
    responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
    responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
    log.fine(() -> String.format("%s complete %s", commandName, messageId));
  }

  
  private String commandName;
  private BCloudDevice device;
  private final static Logger log = Logger.getLogger("ncloud.command");
}
