/*
 * Runs a cloud command that invokes a named action on a station component and records the outcome
 * in a response map. The constructor names the command, hands it to the commands extension and
 * keeps the device, whose constants supply every JSON key and response code used later. runCommand
 * reads the payload, resolves the component ord against the device, picks an argument, invokes the
 * action, and fills in the response code and message. Each failure path writes its own code and
 * message and stops.
 */
package com.tridium.nc.cmds;

import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

public final class InvokeCommand
  implements ICloudSystemCommand
{
  /**
   * Constructor for the InvokeCommand class
   *
   * @param commands extension command
   */
  public InvokeCommand(BCloudCommandsDeviceExt commands)
  {
    setCommandName("InvokeCommand");
    register(commands);
    // The device is cast from the extension's device and must already be set, since runCommand
    // looks up every key and code through it.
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
  
  /**
   * Run the InvokeCommand
   *
   * @param commandProperties - input params from received command
   * @param responseProperties - output return data structure for command
   * @param cx baja context
   */
  @Override
  public void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    // log the command received
    String messageId = (String)responseProperties.get(device.getConstant("CORRELATIONID"));
    // The lambda supplier defers building the message until FINE logging is enabled.
    log.fine(() ->  String.format("%s executing %s", commandName, messageId));

    // run the command
    JSONObject payload = new JSONObject(commandProperties.getString(device.getConstant("COMMAND_PAYLOAD")));
    BOrd ord = BOrd.make(payload.getString(device.getConstant("COMPONENTORD")));

    // echo the command id in the response
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    // The command id is echoed before any step that can fail, so every response written below
    // carries it.
    responseProperties.put(device.getConstant("COMMANDID"), commandID);

    // get the component
    BObject object = null;

    try
    {
      // The ord is resolved relative to the device with the caller's context, so failures from
      // that lookup are caught here.
      object = ord.get(device, cx);
    }
    catch (Exception e)
    {
      log.warning(String.format("Unable to resolve ord: %s: %s %s", ord, e.getMessage(), messageId));
      // An unresolved ord gets the same forbidden code and message as a non-component result at
      // the else branch, so the caller sees one outcome for both cases.
      responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN")));
      responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
      return;
    }

    if(object instanceof BComponent)
    {
      BComponent component = (BComponent) object;
      Action action = component.getAction(payload.getString(device.getConstant("ACTION")));

      // first check to see if an argument was provided, otherwise use the default
      BValue argument = null;
      // An argument present in the payload takes priority; only when the key is absent is the
      // action's default parameter used.
      if (payload.has(device.getConstant("ARGUMENT")))
      {
        try
        {
          argument = BsonDecoderPlugin.unmarshal(payload.getJSONObject(device.getConstant("ARGUMENT")));
        }
        catch (Exception e)
        {
          log.warning(String.format("Failed to decode argument: %s %s", e.getMessage(), messageId));
          responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_GENERAL")));
          responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_BAD_REQUEST"));
          log.fine(() -> String.format("%s complete %s", commandName, messageId));
          return;
        }
      }
      else
      {
        // When no action matches the given name, the argument stays null and the invoke below
        // settles the result through its catch blocks.
        argument = (action == null) ? null : component.getActionParameterDefault(action);
      }

      try
      {
        // the invoke may return a value - if so, encode it and include in properties
        BValue result = component.invoke(action, argument, cx);
        // The OK code is written before the result is encoded; if encoding throws, the general
        // catch replaces the code and message with failure values.
        responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_RESP_CODE_OK")));
        responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
        if(result!=null)
        {
          // The encoded return value is stored as a JSON object, not a string, under the return
          // value key.
          responseProperties.put(device.getConstant("RETURNVALUE"), new JSONObject(BsonEncoderPlugin.marshal(result)));
        }
      }
      catch (PermissionException e)
      {
        log.warning(String.format("Insufficient permissions to invoke action: %s %s", e.getMessage(), messageId));
        responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN")));
        responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
      }
      catch (Exception e)
      {
        log.warning(String.format("Failed to invoke action: %s, %s", e.getMessage(), messageId));
        responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_FAILURE")));
        // Unlike the other error paths, the message here is the exception's own text rather than a
        // device constant.
        responseProperties.put(device.getConstant("ERROR_MESSAGE"), e.toString());
      }
    }
    else
    {
      log.warning(String.format("The provided ord does not resolve to a BComponent: %s %s", ord.toString(), messageId));
      responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN")));
      responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));      
    }
    log.fine(() ->  String.format("%s complete %s", commandName, messageId));
  }
  
  /**
   * The logger is static and shared by every instance.
   */
  protected final static Logger log = Logger.getLogger("ncloud.command");
  protected final static Lexicon LEX = Lexicon.make("nCloudDriver");
  private String commandName;
  private BCloudDevice device;
}
