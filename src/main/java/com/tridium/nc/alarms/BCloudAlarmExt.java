/*
 * Acknowledges station alarms on behalf of the cloud for the device that owns this extension.
 * registerForCommands asks the cloud to route alarm ack requests to the station. onMessage then
 * reads the alarm id, calling identity and application name from each request and passes them to
 * acknowledgeAlarm. It sends the outcome back as an alarm ack response tied to the request's
 * message id. acknowledgeAlarm finds the record in the alarm service's database, checks it and the
 * user's rights, and invokes the service's ackAlarm on a copy stamped with the application.
 */
package com.tridium.nc.alarms;

import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudMessageCallback;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.sentience.SentienceRegisterCmdRequestV1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDeviceExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * The alarms extension of a cloud device: it acknowledges station alarms on request of the cloud
 * (an alarm ack request, or the alarm ack commands), as the calling application.
 */
@NiagaraType
public class BCloudAlarmExt
  extends BDeviceExt
  implements CloudMessageCallback
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudAlarmExt.class);

  /**
   * Asks the cloud to route its alarm ack requests to the device.
   */
  public void registerForCommands()
  {
    BCloudDevice device = getCloudDevice();
    // Only the alarm ack kind is registered; the cloud answers asynchronously, so the caller gets
    // no result, and a failure is only logged.
    List<SentienceRegisterCmdRequestV1.RegisterCommandTypes> list = new ArrayList<>();
    list.add(SentienceRegisterCmdRequestV1.RegisterCommandTypes.ALARM_ACK_REQUEST);
    CloudEncodeMsg registerCmdReq = device.getFactory().createRegisterCmdRequestMsg(list);
    device.resolveConnector().sendMessage(registerCmdReq.encode(null), registerCmdReq.getProperties(null))
      .whenComplete((resp, err) -> {
        if (err != null)
        {
          log.warning("Failed to register alarm ack commands");
        }
        else
        {
          log.fine("Alarm ack commands registered successfully");
        }
      });
  }

  /**
   * Acknowledges the station alarm of the id for the calling application (its id and name); the
   * result tells whether it was acknowledged, and why not.
   */
  public AckHelper acknowledgeAlarm(String alarmId, BString appId, BString appName, String messageId, Context cx)
  {
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    BAlarmRecord record;
    // The connection is opened just for the lookup and closed by the try; an
    // IllegalArgumentException, such as from an id BUuid.make cannot parse, is treated like a
    // missing record.
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      record = conn.getRecord(BUuid.make(alarmId));
    }
    catch (IllegalArgumentException e)
    {
      record = null;
    }

    if (record == null)
    {
      log.info(() -> String.format("Alarm %s to acknowledge not found %s", alarmId, messageId));
      return new AckHelper(false, "Alarm not found");
    }
    // Checks run in order: not found, already acknowledged, then access, and each failure returns
    // its own message without acknowledging.
    if (record.isAcknowledged())
    {
      return new AckHelper(false, "Alarm already acknowledged");
    }
    // Rights are checked on the record's alarm class component, or on the alarm service when the
    // class is not found; with no context or no user the check is skipped.
    BComponent alarmClass = service.lookupAlarmClass(record.getAlarmClass());
    if (cx != null && cx.getUser() != null &&
        !cx.getUser().getPermissionsFor(alarmClass != null ? alarmClass : service).hasOperatorWrite())
    {
      log.warning(() -> String.format("Acknowledging alarm %s: access not allowed %s", alarmId, messageId));
      return new AckHelper(false, "Access not allowed");
    }

    BAlarmRecord ack = (BAlarmRecord) record.newCopy();
    // For appName "Dashboard" and appId "app-42" the ack user becomes "Dashboard (app-42)".
    ack.setUser(appName.getString() + " (" + appId.getString() + ")");
    service.invoke(BAlarmService.ackAlarm, ack, cx);
    log.fine(() -> String.format("Alarm %s acknowledged by %s %s", alarmId, appName, messageId));
    return new AckHelper(true, "Alarm acknowledged");
  }

  /**
   * An alarm ack request: the alarm is acknowledged and the result sent back to the cloud.
   */
  @Override
  public void onMessage(String messageId, CloudMessage decodedMessage, Context cx)
  {
    BCloudDevice device = getCloudDevice();
    CloudDecodeMsg request = (CloudDecodeMsg) decodedMessage;
    // Field names come from the device's constants; a missing field becomes the text "null", which
    // then fails the lookup as an unknown alarm.
    String alarmId = String.valueOf(request.getData(device.getConstant("ALARMID")));
    AckHelper result = acknowledgeAlarm(alarmId,
                                        BString.make(String.valueOf(request.getData(device.getConstant("CALLINGID")))),
                                        BString.make(String.valueOf(request.getData(device.getConstant("ALARMACKNAME")))),
                                        messageId, cx);
    // The alarm is acknowledged even when no message can be sent; only the reply is skipped.
    if (!CloudUtilities.canSendMessage(device))
    {
      return;
    }
    Map<String, Object> properties = new HashMap<>();
    properties.put(device.getConstant("ALARMID"), alarmId);
    properties.put(device.getConstant("ISSUCCESSFUL"), result.getStatus());
    properties.put(device.getConstant("MESSAGE"), result.getMessage());
    // The correlation id goes into the message properties, not the payload, so the cloud can match
    // this reply to its request.
    Map<String, Object> ackProperties = new HashMap<>();
    ackProperties.put(device.getConstant("CORRELATIONID"), messageId);
    CloudEncodeMsg response = getResponse();
    device.resolveConnector().sendMessage(response.encode(properties), response.getProperties(ackProperties))
      .whenComplete((resp, err) -> {
        if (err != null)
        {
          log.warning("failed to send alarm ack response " + messageId);
        }
      });
  }

  @Override
  public boolean enabled()
  {
    return true;
  }

  @Override
  public CloudEncodeMsg getResponse()
  {
    return getCloudDevice().getFactory().createAlarmAckResponseMsg();
  }

  /**
   * Builds a failure reply: the code is ignored, IsSuccessful is always false, and the alarm id is
   * copied from the request.
   */
  @Override
  public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message)
  {
    BCloudDevice device = getCloudDevice();
    Map<String, Object> rv = new HashMap<>();
    rv.put(device.getConstant("ALARMID"), String.valueOf(decodedMessage.getData(device.getConstant("ALARMID"))));
    rv.put(device.getConstant("ISSUCCESSFUL"), false);
    rv.put(device.getConstant("MESSAGE"), message);
    return rv;
  }

  public final BCloudDevice getCloudDevice()
  {
    return (BCloudDevice) getDevice();
  }

  /**
   * The result of acknowledging an alarm: whether it was acknowledged and a message that says so.
   */
  public static final class AckHelper
  {
    AckHelper(boolean status, String message)
    {
      this.status = status;
      this.message = message;
    }

    public boolean getStatus()
    {
      return status;
    }

    public String getMessage()
    {
      return message;
    }

    private final boolean status;
    private final String message;
  }

  private static final Logger log = Logger.getLogger("ncloud.alarm");
}
