/*
 * Receives system command requests from the cloud, dispatches each one by name to a registered
 * command object, and reports the outcome back as an event message. The parent must be a
 * BCloudDevice, because every step casts getParent() to that type to reach its connector, message
 * factory and constants. registerForCommands asks the cloud to deliver SYSTEM_COMMAND_REQUEST
 * messages, and CloudCommandCallback handles each one that arrives. The callback reads the command
 * name and id, answers 503 while the extension is disabled, logs the request with the auth value
 * masked, then looks up the command in registeredCommands. Every outcome, whether a result, an
 * unknown name or an exception, goes back through sendResponse.
 */
package com.tridium.nc.cmds;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudMessageCallback;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.sentience.SentienceRegisterCmdRequestV1;
import com.tridium.nc.devices.sentience.cmds.SentienceSystemCommandRequestV1;
import com.tridium.nc.devices.sentience.events.EventData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.baja.driver.BDeviceExt;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  // Defaults to false, so every incoming command is refused with a 503 response until this
  // property is switched on.
  @NiagaraProperty(name = "enabled",
    type = "BBoolean",
    defaultValue = "BBoolean.FALSE"),
  @NiagaraProperty(name = "commandExecutor",
    type = "cloudConnector:CloudCommandExecutor",
    defaultValue = "new BCloudCommandExecutor()"),
  @NiagaraProperty(name = "cloudCommands",
    type = "BCloudCommands",
    defaultValue = "new BCloudCommands()"),
})
public class BCloudCommandsDeviceExt extends BDeviceExt
{
  // Builds one instance of each command class and hands it this extension. The instances are not
  // kept in a field here, so they can only be found by the dispatcher if they pass through
  // registerComponent.
  public void started()
    throws Exception
  {
    new RetrieveCloudPointsCommand(this);
    new CloudPointReadCommand(this);
    new CloudPointWriteCommand(this);
    new CloudMultiPointReadCommand(this);
    new CloudMultiPointWriteCommand(this);
    new CloudMultiPointClearCommand(this);
    new CovActiveCommand(this);
    new CovInactiveCommand(this);
    new AlarmAckCommand(this);
    new BatchAlarmAckCommand(this);
    new InvokeCommand(this);
    new RetrieveCloudCommandsCommand(this);
  }

  // Sends the registration asynchronously and returns before the cloud answers. A failure is only
  // logged and not retried, so commands may never arrive unless this is called again.
  public void registerForCommands()
  {
    BCloudDevice device = (BCloudDevice) getParent();
    ArrayList<SentienceRegisterCmdRequestV1.RegisterCommandTypes> list = new ArrayList<>();
    list.add(SentienceRegisterCmdRequestV1.RegisterCommandTypes.SYSTEM_COMMAND_REQUEST);

    CloudEncodeMsg registerCmdReq = device.getFactory().createRegisterCmdRequestMsg(list);
    device.resolveConnector().sendMessage(registerCmdReq.encode(null), registerCmdReq.getProperties(null))
      .whenComplete((resp, err) -> {
      if (err != null)
      {
        log.warning("Failed to register for SYSTEM_COMMAND_REQUEST: " + err.getMessage());
      }
      else
      {
        log.fine("SYSTEM_COMMAND_REQUEST command registered successfully");
      }
    });
  }

  /**
   * Register a command with this extension instance.
   *
   * @param commandComponent the command component to register
   */
  public void registerComponent(ICloudSystemCommand commandComponent)
  {
    // Command names must be unique. A second registration under a name that is already taken logs
    // a warning and throws, and the first command keeps the name.
    if (registeredCommands.containsKey(commandComponent.getCommandName()))
    {
      String message =
        "Attempt to register system command with same name as existing command: " + commandComponent.getCommandName();
      log.warning(message);
      throw new IllegalArgumentException(message);
    }

    registeredCommands.put(commandComponent.getCommandName(), commandComponent);
  }

  /**
   * Unregisters the specified component from this extension instance
   *
   * @param commandComponent the command component to unregister
   */
  public void unregisterComponent(ICloudSystemCommand commandComponent)
  {
    // Removal goes by name alone, so it removes whatever component currently holds that name, even
    // if that is a different instance from the argument.
    registeredCommands.remove(commandComponent.getCommandName());
  }

  // Returns the live key view of the concurrent map, so later registrations and removals show up
  // in the returned set.
  Set<String> getCommandSet()
  {
    return registeredCommands.keySet();
  }

  public CloudMessageCallback getCommandCallback()
  {
    return commandCallback;
  }

  class CloudCommandCallback implements CloudMessageCallback
  {
    @Override
    public void onMessage(String messageId, CloudMessage decodedMessage, Context cx)
    {
      // Assumes the decoder produced a system command request. Any other message type fails here
      // with a ClassCastException.
      SentienceSystemCommandRequestV1 commandRequest = (SentienceSystemCommandRequestV1) decodedMessage;

      JSONObject cloudPlatformHeaders = commandRequest.getCloudPlatformHeaders();
      String command;
      // A value in the platform headers takes priority over the same field in the message data.
      // CommandId below is resolved the same way.
      if (cloudPlatformHeaders != null && cloudPlatformHeaders.has("Command"))
      {
        command = cloudPlatformHeaders.getString("Command");
      }
      else
      {
        command = (String) commandRequest.getData("Command");
      }
      // ---------------------------
      // extract needed info
      // ---------------------------
      String commandId;
      if (cloudPlatformHeaders != null && cloudPlatformHeaders.has("CommandId"))
      {
        commandId = cloudPlatformHeaders.getString("CommandId");
      }
      else
      {
        commandId = (String) commandRequest.getData("CommandId");
      }
      // ---------------------------
      // enabled is false
      // send error response
      // ---------------------------
      if (!enabled())
      {
        // The disabled path answers before the parameters are read, so a disabled extension never
        // touches the command body.
        log.info(() -> String.format("Cannot process received System Command %s: System Commands Disabled %s", command, messageId));
        Map<String, Object> responseProps = new HashMap<>();
        responseProps.put("CorrelationId", messageId);
        responseProps.put("ResponseCode", String.valueOf(HttpURLConnection.HTTP_UNAVAILABLE));
        responseProps.put("ErrorMessage", "Error: Service Unavailable");
        sendResponse(responseProps, commandId, command);
        return;
      }

      // CallingIdentity is copied into the parameters so that the command implementation receives
      // it along with the other inputs.
      JSONObject commandParameters  = (JSONObject) commandRequest.getData("CommandParameters");
      String callingIdentity = (String) commandRequest.getData("CallingIdentity");
      commandParameters.put("CallingIdentity", callingIdentity);

      // The literal string "null" is used only in the log line when no CommandPayload is present.
      String payload = "null";
      if (commandParameters.has("CommandPayload"))
      {
        payload = commandParameters.getString("CommandPayload");
      }

      Object auth = commandRequest.getAuth();
      String tmpAuth = "";
      if (auth != null)
      {
        if (auth instanceof String)
        {
          String authString = (String) auth;
          // Masks the token for logging by showing only its tail: 16 characters for tokens longer
          // than 20, otherwise half the length. For example, a 40-character token shows its last
          // 16 characters, a 20-character token its last 10, and a 5-character token its last 2
          // (5/2 = 2).
          int printLen = 16;
          if (authString.length() <= 20)
          {
            printLen = authString.length() / 2;
          }
          tmpAuth = "token ending in " + authString.substring(authString.length() - printLen);
        }
        else
        {
          tmpAuth = "********";
        }

        // Temporarily puts the masked value into the headers, because the headers object itself is
        // printed in the log message below.
        if (cloudPlatformHeaders != null)
        {
          cloudPlatformHeaders.put("Auth", tmpAuth);
        }
      }

      String userName = "null";
      BUser user = cx.getUser();
      if (user != null)
      {
        userName = user.getName();
      }
      // -----------------------------------
      // log received message - chunk if needed
      // -----------------------------------
      String finalUserName = userName;
      String finalPayload = payload;
      String logMsg = String.format(
        "System Command received message id=%s, command id=%s, user=%s, calling identity=%s, command=%s, platform headers=%s, payload=%s",
        messageId, commandId, finalUserName, callingIdentity, command, cloudPlatformHeaders,
        finalPayload);

      // Messages of 3500 characters or more are split into pages. For example, an 8000-character
      // message is logged as three lines of 3500, 3500 and 1000 characters, each prefixed with the
      // message id so the pages can be matched up.
      if (logMsg.length() < logPageSize)
      {
        log.info(logMsg);
      }
      else
      {
        for (int lcv = 0; lcv < logMsg.length(); lcv += logPageSize)
        {
          log.info(messageId + ": " + logMsg.substring(lcv, (lcv + logPageSize > logMsg.length()) ? logMsg.length() : lcv + logPageSize));
        }
      }

      // Restores the original auth object after logging, so processing further on sees the real
      // value and not the masked one.
      if (cloudPlatformHeaders != null && auth != null)
      {
        cloudPlatformHeaders.put("Auth", auth);
      }

      processCommand(command, commandParameters, commandId, messageId, cx);
      log.finer(() -> String.format("System Command complete message id=%s", messageId));
    }

    @Override
    public boolean enabled()
    {
      return getEnabled();
    }

    @Override
    public CloudEncodeMsg getResponse()
    {
      // Each call asks the device factory for a new system command response message.
      BCloudDevice device = (BCloudDevice) getParent();
      return device.getFactory().createSystemCommandResponseMsg();
    }

    @Override
    public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message)
    {
      // The status entry is always set to the device's CMD_STATUS_SUCCESS constant. The code and
      // message go in exactly as passed, along with an empty response parameters object.
      BCloudDevice device = (BCloudDevice) getParent();
      Map<String, Object> rv = new HashMap<>();
      rv.put(device.getConstant("STATUS"), device.getConstant("CMD_STATUS_SUCCESS"));
      rv.put(device.getConstant("ERROR_MESSAGE"), message);
      rv.put(device.getConstant("ERROR_CODE"), code);
      rv.put(device.getConstant("CORRELATIONID"), messageId);
      rv.put(device.getConstant("RESPONSE_PARAMETERS"), new JSONObject());
      return rv;
    }

    /**
     * Process relevant system commands
     *
     * @param command The command to process
     * @param commandParameters a JSON object containing relevant command properties
     * @param messageId The correlationId that needs to be passed with the response
     *
     */
    private void processCommand(String command, JSONObject commandParameters, String commandId, String messageId, Context cx)
    {
      // CorrelationId is set before the command runs, and the command may add to or overwrite any
      // entry in this map. The closing log line reads ResponseCode from the map, so it prints null
      // if the command never set one.
      Map<String, Object> responseProperties = new HashMap<>();
      responseProperties.put("CorrelationId", messageId);

      try
      {
        ICloudSystemCommand systemCommand = registeredCommands.get(command);
        if (systemCommand != null)
        {
          // The command id is stored in the parameters under the key given by the device's
          // COMMANDID constant, so the command can read it.
          commandParameters.put(((BCloudDevice) getParent()).getConstant("COMMANDID"), commandId);
          systemCommand.runCommand(commandParameters, responseProperties, cx);
          // The command id is passed as sendResponse's messageId argument, so the event carries
          // the command id, while the map still carries the message id as CorrelationId.
          sendResponse(responseProperties, commandId, command);
        }
        else
        {
          log.info(() -> String.format("Cannot process received System Command %s: Unknown Command %s", command, messageId));
          responseProperties.put("CorrelationId", messageId);
          // An unregistered name gets 400.
          responseProperties.put("ResponseCode", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
          responseProperties.put("ErrorMessage", "Error: Command Not Allowed");
          sendResponse(responseProperties, commandId, command);
        }
      }
      catch (Exception e)
      {
        log.warning(() -> String.format("Error processing System Command %s: %s %s", command, e, messageId));
        responseProperties.put("CorrelationId", messageId);
        // A PermissionException thrown by a command maps to 403. Any other exception maps to 500,
        // and its text is logged but not sent to the cloud.
        if (e instanceof PermissionException)
        {
          responseProperties.put("ResponseCode", String.valueOf(HttpURLConnection.HTTP_FORBIDDEN));
          responseProperties.put("ErrorMessage", "Error: Access Not Allowed");
        }
        else
        {
          responseProperties.put("ResponseCode", String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR));
          responseProperties.put("ErrorMessage", "Error: Bad Request");
        }

        sendResponse(responseProperties, commandId, command);
      }
      log.info(() -> String.format("Command %s exited with response code %s and message %s %s", command, responseProperties.get("ResponseCode"), responseProperties.get("ErrorMessage"), messageId));
    }

  }

  /**
   * Send response back to Cloud
   * @param properties properties from commands
   * @param messageId Message Id
   */
  void sendResponse(Map<String, Object> properties, String messageId, String commandName)
  {
    // Copies every property into a JSON body and wraps it in a single EventData with a fresh
    // random UUID, the current time, the connector id, the id passed in and the command name. If
    // the device cannot send messages, the response is dropped and only a warning is logged.
    BCloudDevice device = (BCloudDevice) getParent();
    BICloudConnector connector = device.resolveConnector();

    if (CloudUtilities.canSendMessage(device))
    {
      final CloudEncodeMsg resultMsg = device.getFactory().createNewEventRequestMsg();
      Map<String, Object> response = new HashMap<>();
      Map<String, Object> responseProps = new HashMap<>();
      ArrayList<EventData> events = new ArrayList<>();
      JSONObject body = new JSONObject();
      for (Map.Entry<String, Object> prop : properties.entrySet())
      {
        body.put(prop.getKey(), prop.getValue());
      }
      EventData event = new EventData( UUID.randomUUID().toString(),
        BAbsTime.now().encodeToString(),
        connector.getId(),
        messageId,
        commandName,
        body,
        null,
        "system command update");
      events.add(event);
      response.put(device.getConstant("EVENTS"), events);

      // The properties map handed to the factory is always empty here. The send is asynchronous,
      // and its outcome is only logged.
      connector.sendMessage(resultMsg.encode(response), resultMsg.getProperties(responseProps))
        .whenComplete((resp, err) ->
      {
        if (err != null)
        {
          log.warning(String.format("failed to send cloud system command response message with correlation ID %s: %s",
            messageId, err.getMessage()));
        }
        else
        {
          log.fine("Cloud system command response message sent successfully, correlation ID " + messageId);
        }
      });
    }
    else
    {
      log.warning("Connector Ord is null or the connector is not connected while trying to ping the device " + messageId);
    }
  }

  ////////////////////////////////////////////////////////////////
  // enabled
  ////////////////////////////////////////////////////////////////

  public boolean getEnabled() { return getBoolean(enabled); }
  public void   setEnabled(boolean v) { setBoolean(enabled, v, null); }
  // Slot definition for the enabled flag, read by the callback's enabled().
  public static final Property enabled = newProperty(0, BBoolean.FALSE.getBoolean(), null);

  // Slot holding the command executor component, with a new instance as its default.
  public static final Property commandExecutor = newProperty(0, new BCloudCommandExecutor(), null);

  public BCloudCommandExecutor getCommandExecutor() { return (BCloudCommandExecutor) get(commandExecutor);}
  public void setCommandExecutor(BCloudCommandExecutor v) { set(commandExecutor, v, null); }

  ////////////////////////////////////////////////////////////////
  // CloudCommands
  ////////////////////////////////////////////////////////////////

  public BCloudCommands getCloudCommands() { return (BCloudCommands) get(cloudCommands); }

  public void setCloudCommands(BCloudCommands v) { set(cloudCommands, v, null); }

  // Slot holding the cloud commands component.
  public static final Property cloudCommands = newProperty(0, new BCloudCommands(), null);

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCloudCommandsDeviceExt.class);

  // Registry keyed by command name. A concurrent map lets commands be registered or removed while
  // callbacks are looking them up.
  private final Map<String, ICloudSystemCommand> registeredCommands = new ConcurrentHashMap<>();
  // A single callback per extension, handed out through getCommandCallback.
  private final CloudCommandCallback commandCallback = new CloudCommandCallback();
  private static final Logger log = Logger.getLogger("ncloud.command");
  // The maximum number of characters per log line when a received message is logged in pages.
  private static final int logPageSize = 3500;
  protected Lexicon lexicon = Lexicon.make("nCloudDriver");

}
