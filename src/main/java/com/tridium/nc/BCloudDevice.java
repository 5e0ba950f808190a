/*
 * Binds a cloud device to a connector component named by an ord and routes incoming cloud messages
 * to handler callbacks from its points, alarms, histories and commands extensions. On start it
 * fills a table of protocol-neutral callbacks, which resetFactory translates through the protocol
 * factory's message mapping into the command-keyed table that onMessage reads. resolveConnector
 * resolves and caches the connector lazily, adds this device as its connect and message callback,
 * and when sending is allowed it registers commands, sends system info, marks config ok and pings.
 * A connector change or stop clears the cache and callbacks. On each connection alarms are
 * replayed once, and each incoming message is authenticated through the first cloud authentication
 * scheme before being queued to the command executor or answered with an error.
 */
package com.tridium.nc;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloud.client.BICloudConnector;
import com.tridium.cloud.client.ConnectCallback;
import com.tridium.cloud.client.MessageCallback;
import com.tridium.json.JSONObject;
import com.tridium.nc.alarms.BCloudAlarmExt;
import com.tridium.nc.alarms.BCloudAlarmRecipient;
import com.tridium.nc.cmds.BCloudCommandsDeviceExt;
import com.tridium.nc.cmds.MessageCallbackHandler;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.CloudProtocolFactory;
import com.tridium.nc.devices.sentience.events.config.DeviceConfig;
import com.tridium.nc.history.BCloudHistoryDeviceExt;
import com.tridium.nc.point.BCloudPointDeviceExt;
import com.tridium.nc.point.BCloudProxyExt;
import com.tridium.nc.point.BCloudTuningPolicy;
import com.tridium.nc.security.BCloudAuthenticationScheme;
import com.tridium.nc.security.BCloudCallbackHandler;
import com.tridium.nc.security.CloudSession;
import com.tridium.ndriver.BNDevice;
import com.tridium.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.security.PermissionException;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;

/**
 * This class is a Niagara Cloud Device.
 *
 */
@NiagaraType
@NiagaraProperties(
  {
    // The ord must point to a component that implements BICloudConnector; resolveConnector casts
    // the resolved value and reports a wrong type through configFail instead of throwing.
    @NiagaraProperty(
      name = "connector",
      type = "baja:Ord",
      defaultValue = "BOrd.NULL",
      facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")
    ),
    @NiagaraProperty(
      name = "points",
      type = "BCloudPointDeviceExt",
      defaultValue = "new BCloudPointDeviceExt()"
    ),
    @NiagaraProperty(
      name = "alarms",
      type = "BCloudAlarmExt",
      defaultValue = "new BCloudAlarmExt()"
    ),
    @NiagaraProperty(
      name = "histories",
      type = "BCloudHistoryDeviceExt",
      defaultValue = "new BCloudHistoryDeviceExt()"
    ),
    @NiagaraProperty(
      name = "commands",
      type = "BCloudCommandsDeviceExt",
      defaultValue = "new BCloudCommandsDeviceExt()"
    )
  }
)
@NiagaraAction(
  name = "ping",
  flags = 20,
  override = true
)
public class BCloudDevice
  extends BNDevice
  implements ConnectCallback, MessageCallback

{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  // connector property

  /**
   * Slot for the {@code connector} property.
   * {@code baja:Ord}
   * @see #getConnector
   * @see #setConnector
   */
  public static final Property connector = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("baja:Component")));

  /**
   * Get the {@code connector} property.
   *
   * @see #connector
   */
  public BOrd getConnector() { return (BOrd) get(connector); }

  /**
   * Set the {@code connector} property.
   *
   * @see #connector
   */
  public void setConnector(BOrd v) { set(connector, v, null); }

  // points property

  /**
   * Slot for the {@code points} property.
   * This slot is a container for the cloud device points.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BCloudPointDeviceExt(), null);

  /**
   * Get the {@code points} property.
   * This slot is a container for the cloud device points.
   *
   * @see #points
   */
  public BCloudPointDeviceExt getPoints() { return (BCloudPointDeviceExt) get(points); }

  /**
   * Set the {@code points} property.
   * This slot is a container for the cloud device points.
   *
   * @see #points
   */
  public void setPoints(BCloudPointDeviceExt v) { set(points, v, null); }

  // alarms property

  /**
   * Slot for the {@code alarms} property.
   * This slot is a container for the Cloud Device Service alarms.
   * @see #getAlarms
   * @see #setAlarms
   */
  public static final Property alarms = newProperty(0, new BCloudAlarmExt(), null);

  /**
   * Get the {@code alarms} property.
   * This slot is a container for the Cloud Device Service alarms.
   *
   * @see #alarms
   */
  public BCloudAlarmExt getAlarms() { return (BCloudAlarmExt) get(alarms); }

  /**
   * Set the {@code alarms} property.
   * This slot is a container for the Cloud Device Service alarms.
   *
   * @see #alarms
   */
  public void setAlarms(BCloudAlarmExt v) { set(alarms, v, null); }
  
  // histories property
  
  /**
   * Slot for the {@code histories} property.
   * This extension manages the historization feature of the cloud device.
   * @see #getHistories
   * @see #setHistories
   */
  public static final Property histories = newProperty(0, new BCloudHistoryDeviceExt(), null);

  /**
   * Get the {@code histories} property.
   * This extension manages the historization feature of the cloud device.
   *
   * @see #histories
   */
  public BCloudHistoryDeviceExt getHistories() { return (BCloudHistoryDeviceExt) get(histories); }

  /**
   * Set the {@code histories} property.
   * This extension manages the historization feature of the cloud device.
   *
   * @see #histories
   */
  public void setHistories(BCloudHistoryDeviceExt v) { set(histories, v, null); }
  
  // commands property
  
  /**
   * Slot for the {@code commands} property.
   * This slot is a container for the Cloud Device Service commands.
   * @see #getCommands
   * @see #setCommands
   */
  public static final Property commands = newProperty(0, new BCloudCommandsDeviceExt(), null);

  /**
   * Get the {@code commands} property.
   * This slot is a container for the Cloud Device Service commands.
   *
   * @see #commands
   */
  public BCloudCommandsDeviceExt getCommands() { return (BCloudCommandsDeviceExt) get(commands); }

  /**
   * Set the {@code commands} property.
   * This slot is a container for the Cloud Device Service commands.
   *
   * @see #commands
   */
  public void setCommands(BCloudCommandsDeviceExt v) { set(commands, v, null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/



///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////

  /**
   * Ping connector.
   */
  public static final Action ping = newAction(20, null);

  
///////////////////////////////////////////////////////////////////////////
// BObject
///////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BCloudDevice.class);

  
///////////////////////////////////////////////////////////////////////////
// Life cycle
///////////////////////////////////////////////////////////////////////////

  /**
   * Started the specified service with its properties.
   */
  @Override
  public void started() throws Exception
  {
    super.started();

    // These keys are protocol-neutral request and response names. resetFactory maps them to the
    // command names used by the current factory into cloudMsgCallbacks, the map onMessage looks
    // up. Both maps belong to this device instance.
    cloudMsgCallbackMapping.put("CloudAlarmAckRequest", getAlarms());
    // The point read and write callbacks, single and multi, all come from the points extension, so
    // each request kind has its own handler within that extension.
    cloudMsgCallbackMapping.put("CloudPointReadRequest", getPoints().getReadCallback());
    cloudMsgCallbackMapping.put("CloudMultiPointReadRequest", getPoints().getMultiReadCallback());
    cloudMsgCallbackMapping.put("CloudPointWriteRequest", getPoints().getWriteCallback());
    cloudMsgCallbackMapping.put("CloudMultiPointWriteRequest", getPoints().getMultiWriteCallback());
    cloudMsgCallbackMapping.put("CloudLastHistoryResponse", getHistories().getLastHistoryCallback());
    cloudMsgCallbackMapping.put("CloudCommandsResponse", getCommands().getCommandCallback());

    // Resolving here caches the connector and adds callbacks. When CloudUtilities.canSendMessage
    // allows it, this also registers commands, sends system info and pings. Resolve failures are
    // reported through configFail rather than thrown out of started.
    resolveConnector();
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();
    // Registration here covers descendants started after the station has settled; before steady
    // state, atSteadyState does it instead.
    if (Sys.atSteadyState()) { registerCommands(); }
  }
  
  @Override
  public void atSteadyState() throws Exception
  {
    super.atSteadyState();
    // This call does not check commandRegistrationMessagesSent, so registration is re-sent at
    // steady state even if resolveConnector already sent it.
    registerCommands();
  }
  
  @Override
  public void changed(Property prop, Context context)
  {
    // Property changes made while the device is not running are ignored, so nothing here touches a
    // connector before started.
    if (!isRunning())
    {
      return;
    }
    if (prop.equals(connector))
    {
      // removeCallbacks resolves through resolveConnector, which returns the still-cached old
      // connector, so the callbacks are removed from the old connector. Clearing the cache and the
      // registration flag afterwards makes the next resolveConnector resolve the new ord and
      // register again.
      removeCallbacks();
      cloudConnector = null;
      commandRegistrationMessagesSent = false;
      // Nothing is resolved here; if sending is not possible, only a config failure is reported,
      // and the connector is resolved lazily at the next resolveConnector call.
      if (!CloudUtilities.canSendMessage(this))
      { configFail(lexicon.getText("niagaraCloudService.configFail")); }
    }
    else if (prop.equals(enabled) && getEnabled())
    {
      // Setting the device's enabled property back to true resets the history backfill start time,
      // the same reset onConnect performs.
      getHistories().setBackfillStartTime();
    }
  }

  /**
   * Stopped the specified service with its properties.
   */
  @Override
  public void stopped() throws Exception
  {
    // Callbacks are removed from the connector before the base stop runs, so no connect or message
    // callback is routed to this device after it stops.
    removeCallbacks();
    super.stopped();
  }
  
  /**
   * Is parent legal.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Any candidate parent is rejected, whatever its type.
    return false;
  }
  
  /**
   * Get the network type where this is to be installed.
   */
  @Override
  public Type getNetworkType() { return BNiagaraCloudNetwork.TYPE; }

  /**
   * Ping connector.
   */
  public void doPing()  throws Exception
  {
    // This network reference is used only in the log message; the check below calls
    // getNiagaraCloudNetwork again.
    BNiagaraCloudNetwork net = getNiagaraCloudNetwork();

    resolveConnector();
    log.fine(() -> String.format("BCloudDevice.doPing(): net:%s, dev:%s, conn:%s",
      (net != null ? (net.isDisabled() ? "disabled" : "enabled") : "null"),
      (isDisabled() ? "disabled" : "enabled"),
      connector));
    // A disabled device, a missing network or a disabled network counts as a configuration
    // failure. A merely unresolved connector counts as a ping failure. resolveConnector above may
    // already have reported its own configFail.
    if (isDisabled() || (getNiagaraCloudNetwork() == null) || getNiagaraCloudNetwork().isDisabled())
    {
      log.severe(lexicon.getText("connector.notConnectedOrNull"));
      configFail(lexicon.getText("connector.notConnectedOrNull"));
    }
    else
    {
      if (cloudConnector != null)
      {
        cloudConnector.ping();
      }
      else
      {
        log.severe(lexicon.getText("connector.notConnectedOrNull"));
        pingFail(lexicon.getText("connector.notConnectedOrNull"));
      }
    }
  }

  @Override
  public void onConnect()
  {
    // The device is marked ok and pinged only when a cached connector reports itself connected;
    // otherwise the replay flag is cleared so the next successful connect replays alarms.
    if ((cloudConnector != null) && cloudConnector.isConnected())
    {
      configOk();
      ping();
      if (!commandRegistrationMessagesSent)
      {
        registerCommands();
      }
      sendSystemInfo();

      // The check and set of iothubCallbackFlag under the lock let only one onConnect per
      // connection start the alarm replay. The lock is released before handleAlarms so the replay
      // does not hold it. The flag is cleared again by onDisconnect, by a failed replay or by a
      // connect without a connected connector.
      iothubCallbackFlagLock.lock();
      if (!iothubCallbackFlag)
      {
        iothubCallbackFlag = true;
        iothubCallbackFlagLock.unlock();
        handleAlarms();
      }
      else
      {
        iothubCallbackFlagLock.unlock();
      }
    }
    else
    {
      log.warning("Entered onConnect but connector is not connected or null");
      iothubCallbackFlag = false;
    }

    // The backfill start time is reset on every onConnect, whether or not the connector is
    // connected.
    getHistories().setBackfillStartTime();
  }

  private void handleAlarms()
  {
    // Resend alarms of linked alarm classes recorded since each recipient last sent to the cloud
    almLog.fine("Handling pending alarms....");
    // One upper bound is taken for all recipients, so every query in this pass covers the same end
    // time.
    BAbsTime currentTime = BAbsTime.now();
    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);

    // The alarm database connection is closed by try-with-resources even when a recipient throws.
    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      // Only BCloudAlarmRecipient children of the alarm service are considered. For each, the
      // names of alarm classes linked into it as link sources are collected; a recipient with no
      // such links gets an empty list and handles nothing.
      BCloudAlarmRecipient[] cloudAlarmRecipients =
        alarmService.getChildren(BCloudAlarmRecipient.class);
      Map<BCloudAlarmRecipient, List<String>> alarmClassMap = new HashMap<>();
      for (BCloudAlarmRecipient cloudAlarmRecipient : cloudAlarmRecipients)
      {
        List<String> alarmClassList = new ArrayList<>();
        for (BLink link : cloudAlarmRecipient.getLinks())
        {
          if (link.getSourceComponent() instanceof BAlarmClass)
          {
            alarmClassList.add(link.getSourceComponent().getName());
          }
        }
        alarmClassMap.put(cloudAlarmRecipient, alarmClassList);
      }
      for (Map.Entry<BCloudAlarmRecipient, List<String>> bCloudAlarmRecipientListEntry : alarmClassMap.entrySet())
      {
        // The window starts one millisecond after lastSentToCloud so the record already sent at
        // that time is not sent again. For example, a recipient last sent at T gets records from T
        // plus 1 ms up to currentTime.
        Cursor<BAlarmRecord> alarms =
          conn.timeQuery(
            bCloudAlarmRecipientListEntry.getKey().getLastSentToCloud().add(BRelTime.make(1L)),
            currentTime);
        while (alarms.next())
        {
          // Each cursor record is copied before use. It is passed on only when its alarm class
          // name matches one of the names of classes linked to that recipient.
          BAlarmRecord record = (BAlarmRecord) alarms.get().newCopy();
          if (bCloudAlarmRecipientListEntry.getValue().contains(record.getAlarmClass()))
          {
            bCloudAlarmRecipientListEntry.getKey().handleAlarm(record);
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure clears the flag so that the next onConnect retries the whole replay.
      almLog.log(Level.SEVERE, "Not able to send alarms on connect", e);
      iothubCallbackFlag = false;
    }
  }

  @Override
  public void onDisconnect()
  {
    // Clearing the flag here is what allows the next connection to replay alarms again.
    iothubCallbackFlag = false;
  }

  @Override
  public void onStopped()
  {
    // removeCallbacks still finds the cached connector here, because the cache is cleared only
    // afterwards. Clearing the registration flag makes the next resolveConnector register commands
    // again.
    removeCallbacks();
    commandRegistrationMessagesSent = false;
    cloudConnector = null;
  }

  private void sendSystemInfo()
  {
    // The payload is encoded from an empty map and the properties from null, so the message
    // content comes entirely from the factory's system info message. The send is asynchronous and
    // its outcome is only logged.
    CloudEncodeMsg systemInfoMsg = getFactory().createSystemInfoMsg();
    Map<String, Object> properties = new HashMap<>();
    cloudConnector.sendMessage(systemInfoMsg.encode(properties), systemInfoMsg.getProperties(null)).whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.info("Failed to send System Info Message to cloud.");
      }
      else
      {
        log.fine("Sent System Info to cloud.");
      }
    });
  }
  
  
  @Override
  public void onMessage(String messageId, byte[] payload, Map<String, String> props)
  {
    // A message the factory cannot decode yields null and is dropped without a reply. A decoded
    // command with no entry in cloudMsgCallbacks is also dropped, with only the exit log.
    CloudMessage msg = getFactory().decodeMessage(messageId, payload, props);
    if (msg != null)
    {
      cmdLog.finer(() -> String.format("CloudDevice onMessage at %d received message id %s", BAbsTime.now().getMillis(), messageId));
      CloudMessageCallback callback = cloudMsgCallbacks.get(msg.getCommand());
      if (callback != null)
      {
        // A fresh session is made for every message and invalidated in the finally block whatever
        // the outcome, so no authenticated session outlives one message.
        CloudSession session = new CloudSession();
        try
        {
          BAuthenticationService service =
            (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
          BAuthenticationScheme[] schemes =
            service.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);

          // Only the first cloud authentication scheme under the authentication service is used;
          // none present is treated as an authentication failure.
          BAuthenticationScheme scheme = schemes.length > 0 ? schemes[0] : null;
          if (scheme == null)
          {
            throw new AuthenticationException("Missing cloud authentication scheme");
          }

          BCloudCallbackHandler callbackHandler = (BCloudCallbackHandler) scheme.getAgentOn(BCloudCallbackHandler.class);
          if (callbackHandler == null)
          {
            throw new AuthenticationException("Missing authentication handler");
          }

          // The handler is given the decoded message, the connector id and the message id before
          // authenticate runs, since authentication draws its credentials from that handler.
          callbackHandler.init((CloudDecodeMsg) msg, resolveConnector().getId(), messageId);

          SessionManager.addSession(session);
          // The disabled checks come after authentication, so a message that fails authentication
          // is answered as unauthorized even when the network or device is disabled.
          BUser user = service.authenticate(session, null, callbackHandler, scheme);
          if (getNiagaraCloudNetwork().isDisabled())
          {
            throw new PermissionException("Niagara Cloud Network is disabled.");
          }
          if (isDisabled())
          {
            throw new PermissionException("Cloud Device is disabled.");
          }
          // The command runs later on the commands extension's executor, carrying the
          // authenticated user; this thread only queues it.
          MessageCallbackHandler handler = new MessageCallbackHandler(messageId, msg, callback, user);
          getCommands().getCommandExecutor().enqueue(handler);
        }
        catch (PermissionException e)
        {
          // A permission failure, including a disabled network or device, is answered with the
          // unavailable code. An authentication failure below gets the unauthorized code. Other
          // exceptions are not caught here and leave after the session is invalidated.
          sendError(callback, msg, messageId, getNumericConstant("CMD_ERR_CODE_UNAVAILABLE"), getConstant("ERR_UNAVAILABLE"));
          cmdLog.warning(() -> String.format("Error executing command: %s %s", e, messageId));
        }
        catch (AuthenticationException e)
        {
          sendError(callback, msg, messageId, getNumericConstant("CMD_ERR_CODE_UNAUTHORIZED"), getConstant("ERR_UNAUTHORIZED"));
          cmdLog.warning(() -> String.format("Error authenticating cloud user: %s %s", e, messageId));
        }
        finally
        {
          session.invalidate();
        }
      }
      cmdLog.finer("CloudDevice onMessage exiting, message id " + messageId );
    }
  }

  private void sendError(CloudMessageCallback callback, CloudMessage msg, String messageId, int errCode, String errMsg)
  {
    // The callback builds the error body from the code and text. The correlation id property
    // carries the incoming message id, so the reply can be matched to its request.
    Map<String, Object> response = callback.getResponseParams(messageId, (CloudDecodeMsg) msg, errCode, errMsg);
    Map<String, Object> responseProps = new HashMap<>();
    responseProps.put(getConstant("CORRELATIONID"), messageId);
    CloudEncodeMsg errResponse = callback.getResponse();
    cloudConnector.sendMessage(errResponse.encode(response), errResponse.getProperties(responseProps)).whenComplete((resp, err) ->
      {
        if (err != null)
        {
          cmdLog.warning("failed to send cloud command error message with message ID " + messageId);
        }
        else
        {
          cmdLog.fine("Cloud command error message sent successfully, message ID " + messageId);
        }
      });
  }

  public void tuningChanged(BCloudTuningPolicy policy, Context cx)
  {
    // Every point's proxy extension is cast to BCloudProxyExt, so a point with any other proxy
    // extension makes this loop throw ClassCastException.
    BControlPoint[] points = getPoints().getPoints();
    for(BControlPoint point : points)
    {
      ((BCloudProxyExt)point.getProxyExt()).tuningChanged(policy, cx);
    }
  }

  private void registerCommands()
  {
    // The flag is set only after all three extensions have registered. When sending is not
    // possible it stays false, and a later onConnect or resolveConnector retries.
    if(CloudUtilities.canSendMessage(this))
    {
      getAlarms().registerForCommands();
      getPoints().registerForCommands();
      getCommands().registerForCommands();
      commandRegistrationMessagesSent = true;
    }
  }

  private void addCallbacks()
  {
    // Callbacks are added only to a cached connector of a running device, and
    // callbacksRegisteredFlag keeps the same device from being added twice.
    if ((cloudConnector != null) && isRunning())
    {
      if (!callbacksRegisteredFlag)
      {
        callbacksRegisteredFlag = true;
        cloudConnector.addConnectCallback(this);
        cloudConnector.addMessageCallback(this);
      }
      else
      {
        log.config("addCallbacks called when callback added flag is already set.");
      }
    }
    else
    {
      log.warning("Not able to add connectCallback and messageCallback "
        + "because connector was null or isRunning was false");
    }
  }

  private void removeCallbacks()
  {
    // The flag is cleared even when no connector resolves, so a later addCallbacks will register
    // again.
    BICloudConnector connector=resolveConnector();
    callbacksRegisteredFlag = false;
    if (connector != null)
    {
      connector.removeConnectCallback(this);
      connector.removeMessageCallback(this);
    }
    else
    {
      log.warning("Not able to remove connectCallback and messageCallback because connector was null");
    }
  }
  
  protected void resetFactory()
  {
    // Each protocol-neutral name is re-keyed to the factory's command name. For example, if the
    // mapping sends "CloudPointReadRequest" to a factory command name, onMessage finds the points
    // read callback under that name. A neutral name absent from cloudMsgCallbackMapping stores
    // null, which onMessage treats as no handler.
    Map<String, String> msgMapping = getFactory().getCloudMessageMapping();
    for (Map.Entry<String, String> entry : msgMapping.entrySet())
    {
      CloudMessageCallback callback = cloudMsgCallbackMapping.get(entry.getKey());
      cloudMsgCallbacks.put(entry.getValue(), callback);
    }
  }
  
  // This is the factory every decode, encode and message mapping in this class goes through; this
  // class's implementation returns null.
  public CloudProtocolFactory getFactory() { return null; }

  // A cached connector is returned without re-resolving. Resolution happens only while running
  // with a non-null ord, and otherwise null is returned. The connector is cached before
  // addCallbacks, which needs it non-null. On a resolve error the cache stays null and is
  // returned.
  public BICloudConnector resolveConnector()
  {
    try
    {
      if (cloudConnector == null)
      {
        BOrd ord = getConnector();
        if (isRunning() && !ord.isNull())
        {
          cloudConnector = (BICloudConnector) ord.get(this);
          if (!callbacksRegisteredFlag)
          {
            addCallbacks();
          }
          if (CloudUtilities.canSendMessage(this))
          {
            if (!commandRegistrationMessagesSent)
            {
              registerCommands();
            }
            sendSystemInfo();
            configOk();
            ping();
          }
        }
      }
    }
    catch (UnresolvedException e)
    {
      log.severe(String.format(lexicon.getText("cloudDevice.cannotResolve"), getName()));
      configFail(String.format(lexicon.getText("cloudDevice.cannotResolve"), getName()));
    }
    catch (ClassCastException cce)
    {
      log.severe(String.format(lexicon.getText("cloudDevice.invalidComponent"), getName()));
      configFail(String.format(lexicon.getText("cloudDevice.invalidComponent"), getName()));
    }
    return cloudConnector;
  }

  private static JSONObject buildBodyData(String id)
  {
    DeviceConfig deviceConfig = new DeviceConfig(id,
      Sys.getHostName(),
      Sys.getBajaModule().getModuleName(),
      Sys.getBajaVersion().toString(),
      Sys.getStation().getStationName());

    return deviceConfig.toJSONObject();
  }
  
  public final BNiagaraCloudNetwork getNiagaraCloudNetwork()
  {
    // The parent network is cast to BNiagaraCloudNetwork, so a device under another network type
    // throws ClassCastException here.
    return (BNiagaraCloudNetwork)getNetwork();
  }

  public String getConstant(String constantName)
  {
    // Names are looked up in a static Properties shared by all devices; an unknown name gives
    // null.
    return defaultConstLookup.getProperty(constantName);
  }
  
  private final static Properties defaultConstLookup = new Properties();

  public int getNumericConstant(String constantName)
  {
    return defaultNumConstLookup.get(constantName);
  }
  
  private final static Map<String, Integer> defaultNumConstLookup = Collections.emptyMap();

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    // Spy output shows whether callbacks and command registration are currently marked done.
    out.startProps("Cloud Device");
    out.prop("callbacksRegistered", callbacksRegisteredFlag);
    out.prop("commandsRegistered", commandRegistrationMessagesSent);
    out.endProps();
    super.spy(out);
  }

  // These maps belong to each BCloudDevice. The maps are synchronized, since they are read from the
  // connector's message thread.
  protected final Map<String, CloudMessageCallback> cloudMsgCallbackMapping = Collections.synchronizedMap(new HashMap<>());
  // cloudMsgCallbackMapping is keyed by protocol-neutral names and filled in started.
  // cloudMsgCallbacks is keyed by factory command names and filled by resetFactory.
  protected final Map<String, CloudMessageCallback> cloudMsgCallbacks = Collections.synchronizedMap(new HashMap<>());
  
  // The cached connector is null until resolveConnector succeeds, and is reset to null on a
  // connector ord change and in onStopped.
  protected BICloudConnector cloudConnector; 
  
  protected static final Logger log = Logger.getLogger("ncloud");
  protected static final Logger almLog = Logger.getLogger("ncloud.alarm");
  protected static final Logger cmdLog = Logger.getLogger("ncloud.command");
  protected Lexicon lexicon = Lexicon.make("nCloudDriver");
  private final Clock.Ticket alarmSendTicket=null;

  // Whether command registration has been sent for the current connector; cleared when the
  // connector changes or stops.
  private boolean commandRegistrationMessagesSent;
  // Whether alarm replay has already started for the current connection; guarded by
  // iothubCallbackFlagLock in onConnect.
  private boolean iothubCallbackFlag;
  // Whether this device is currently added as the connector's connect and message callback.
  private boolean callbacksRegisteredFlag;

  // The lock is static, so one lock is shared by every device instance even though each device has
  // its own flag.
  private static final ReentrantLock iothubCallbackFlagLock = new ReentrantLock();
}
