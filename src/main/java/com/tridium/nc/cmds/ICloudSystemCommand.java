package com.tridium.nc.cmds;

import com.tridium.json.JSONObject;
import com.tridium.nc.CloudUtilities;

import java.util.Map;

import javax.baja.sys.Context;

/**
 * A system command the cloud may run on the station by its name, through the commands extension
 * of a cloud device.
 */
public interface ICloudSystemCommand
{
  void setCommandName(String cmdName);

  /**
   * The name the cloud calls the command by; unique among the commands of an extension.
   */
  String getCommandName();

  /**
   * Runs the command with the properties the cloud sent, putting the reply's properties (its
   * response code and message first of all) into responseProperties.
   */
  void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx);

  /**
   * Registers the command with the extension under its name.
   */
  default void register(BCloudCommandsDeviceExt ext)
  {
    ext.registerComponent(this);
  }

  default void setStatus(Map<String, Object> responseProperties, CloudUtilities.CommandStatus status)
  {
    responseProperties.put("Status", status.name());
  }

  default void setErrorMessage(Map<String, Object> responseProperties, String message)
  {
    responseProperties.put("ErrorMessage", message);
  }

  default void setErrorCode(Map<String, Object> responseProperties, int code)
  {
    responseProperties.put("ResponseCode", code);
  }
}
