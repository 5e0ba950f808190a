package com.tridium.nc.devices.sentience;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.CloudProtocolFactory;
import com.tridium.nc.devices.CloudReadHandler;
import com.tridium.nc.devices.CloudWriteHandler;
import com.tridium.nc.devices.sentience.alarms.SentienceAlarmAckRequestV2;
import com.tridium.nc.devices.sentience.alarms.SentienceAlarmAckResponseV2;
import com.tridium.nc.devices.sentience.alarms.SentienceAlarmChangedMessageV3;
import com.tridium.nc.devices.sentience.alarms.SentienceAlarmRecoveryAfterDisconnectMessageV3;
import com.tridium.nc.devices.sentience.alarms.SentienceNewAlarmMessageV3;
import com.tridium.nc.devices.sentience.cmds.SentienceSystemCommandRequestV1;
import com.tridium.nc.devices.sentience.cmds.SentienceSystemCommandResponseV1;
import com.tridium.nc.devices.sentience.events.NewEventMessageRequestV1;
import com.tridium.nc.devices.sentience.history.SentienceHistoryUpdateV1;
import com.tridium.nc.devices.sentience.history.SentienceLastHistoryRequestV1;
import com.tridium.nc.devices.sentience.history.SentienceLastHistoryResponseV1;
import com.tridium.nc.devices.sentience.points.SentienceMultiReadRequestV1;
import com.tridium.nc.devices.sentience.points.SentienceMultiReadResponseV1;
import com.tridium.nc.devices.sentience.points.SentienceMultiWriteRequestV1;
import com.tridium.nc.devices.sentience.points.SentienceMultiWriteResponseV1;
import com.tridium.nc.devices.sentience.points.SentienceReadHandler;
import com.tridium.nc.devices.sentience.points.SentienceReadRequestV1;
import com.tridium.nc.devices.sentience.points.SentienceReadResponseV1;
import com.tridium.nc.devices.sentience.points.SentienceWriteHandler;
import com.tridium.nc.devices.sentience.points.SentienceWriteRequestV1;
import com.tridium.nc.devices.sentience.points.SentienceWriteResponseV1;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SentienceCloudProtocolFactory is used to create cloud messages specific to the Sentience
 * cloud protocol.
 */
public class SentienceCloudProtocolFactory implements CloudProtocolFactory {

  /**
   * Set through setDevice; every method that builds a message or decodes one reads it, so
   * setDevice must run before the factory is used.
   */
  private BCloudDevice cloudDevice;

  /**
   * Create Sentience NewAlarm Message V3
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createNewAlarmMsg() {
    return new SentienceNewAlarmMessageV3(cloudDevice);
  }

  /**
   * Create Sentience AlarmStateChanged Message V3
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createAlarmChangedMsg() {
    return new SentienceAlarmChangedMessageV3(cloudDevice);
  }

  /**
   * Create Sentience AlarmRecoveryAfterDisconnect Message V3
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createBatchAlarmMsg() {
    return new SentienceAlarmRecoveryAfterDisconnectMessageV3(cloudDevice);
  }

  /**
   * Create Sentience RegisterCommands Request Message with specified commands
   * @param cmds list of commands being registered
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createRegisterCmdRequestMsg(List<SentienceRegisterCmdRequestV1.RegisterCommandTypes> cmds) {
    return new SentienceRegisterCmdRequestV1(cmds, cloudDevice);
  }

  /**
   * Create Sentience AlarmAckRequest Message V2
   * @return message that needs to be decoded by caller.
   */
  @Override
  public CloudDecodeMsg createAlarmAckRequestMsg() {
    return new SentienceAlarmAckRequestV2(cloudDevice);
  }

  /*
   * Create Sentience AlarmAckResponse Message V2
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createAlarmAckResponseMsg() {
    return new SentienceAlarmAckResponseV2(cloudDevice);
  }

  /**
   * Create Sentience PointReadRequest Message V1
   * @return message that needs to be decoded by caller.
   */
  @Override
  public CloudDecodeMsg createPointReadRequestMsg() {
    // Request messages that are only decoded get no device, unlike the response messages that are
    // encoded and sent.
    return new SentienceReadRequestV1();
  }

  /**
   * Create Sentience PointReadResponse Message V1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createPointReadResponseMsg() {
    return new SentienceReadResponseV1(cloudDevice);
  }

  /**
   * Create Sentience MultiPointReadRequest Message V1
   * @return message that needs to be decoded by caller.
   */
  @Override
  public CloudDecodeMsg createMultiPointReadRequestMsg() {
    return new SentienceMultiReadRequestV1();
  }

  /**
   * Create Sentience MultiPointReadResponse Message V1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createMultiPointReadResponseMsg() {
    return new SentienceMultiReadResponseV1(cloudDevice);
  }

  /**
   * Create Sentience Point Read Handler
   * @return handler that will process the read message and return the point value.
   */
  @Override
  public CloudReadHandler createReadHandler() {
    return new SentienceReadHandler(cloudDevice);
  }

  /**
   * Create Sentience PointWriteRequest Message V1
   * @return message that needs to be decoded by caller.
   */
  @Override
  public CloudDecodeMsg createPointWriteRequestMsg() {
    return new SentienceWriteRequestV1();
  }

  /**
   * Create Sentience PointWriteResponse Message V1
   * @return message that needs to be encoded and returned to the caller.
   */
  @Override
  public CloudEncodeMsg createPointWriteResponseMsg() {
    return new SentienceWriteResponseV1(cloudDevice);
  }

  /**
   * Create Sentience MultiPointWriteRequest Message V1
   * @return message that needs to by decoded by caller.
   */
  @Override
  public CloudDecodeMsg createMultiPointWriteRequestMsg() {
    return new SentienceMultiWriteRequestV1();
  }

  /**
   * Create Sentience MultiPointWriteResponse Message V1
   * @return message that needs to be encoded and returned to the caller.
   */
  @Override
  public CloudEncodeMsg createMultiPointWriteResponseMsg() {
    return new SentienceMultiWriteResponseV1(cloudDevice);
  }

  /**
   * Create Sentience Point Write Handler
   * @return Sentience Point Write Handler
   */
  @Override
  public CloudWriteHandler createWriteHandler() {
    return new SentienceWriteHandler(cloudDevice);
  }

  /**
   * Create Sentience GetLastHistoryRequest Message V1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createLastHistoryRequestMsg() {
    return new SentienceLastHistoryRequestV1(cloudDevice);
  }

  /**
   * Create Sentience GetLastHistoryResponse Message V1
   * @return message that needs to be decoded by caller.
   */
  @Override
  public CloudDecodeMsg createLastHistoryResponseMsg() {
    return new SentienceLastHistoryResponseV1();
  }

  /**
   * Create Sentience History Update Message v1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createHistoryUpdateMsg(NiagaraMessageType messageType) {
    return new SentienceHistoryUpdateV1(cloudDevice, messageType);
  }

  /**
   * Create Sentience SystemCommand Request Message V1
   * @return message that needs to be decoded by caller.
   */
  @Override
  public CloudDecodeMsg createSystemCommandRequestMsg() {
    return new SentienceSystemCommandRequestV1();
  }

  /**
   * Create Sentience SystemCommand Response Message V1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createSystemCommandResponseMsg() {
    return new SentienceSystemCommandResponseV1(cloudDevice);
  }

  /**
   * Create Sentience New Event Message Request V1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createNewEventRequestMsg() {
    return new NewEventMessageRequestV1(cloudDevice);
  }

  /**
   * Create Sentience SystemInfo Message V1
   * @return message that needs to be encoded and sent.
   */
  @Override
  public CloudEncodeMsg createSystemInfoMsg() {
    return new SentienceSystemInfoMessageV1(cloudDevice);
  }

  /**
   * Create CloudMessage from the supported Sentience Messages
   * @param messageId
   * @param payload
   * @param props
   * @return decoded Sentience message for the object type and version in props, or null if unsupported
   */
  @Override
  public CloudMessage decodeMessage(String messageId, byte[] payload, Map<String, String> props) {
    // Stays null when no branch matches, which is how an unsupported type or version reaches the
    // caller.
    CloudMessage request = null;

    // A match needs both objecttype and objectversion, and the version is compared as an exact
    // string. A type with a version other than the one listed here, such as AlarmAckRequest
    // version 1, is treated as unsupported. A missing property makes equals return false rather
    // than throw, since the constant is on the left.
    if (SentienceCloudConstants.POINT_READ_COMMAND.equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
          "1".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      // Creation goes through the device's factory rather than this object, so a different factory
      // installed on the device decides the concrete class. That factory must return a
      // CloudDecodeMsg, because the cast below depends on it.
      request = cloudDevice.getFactory().createPointReadRequestMsg();
    }
    else if (SentienceCloudConstants.MULTI_POINT_READ_COMMAND.equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
          "1".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      request = cloudDevice.getFactory().createMultiPointReadRequestMsg();
    }
    else if (SentienceCloudConstants.POINT_WRITE_COMMAND.equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
          "1".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      request = cloudDevice.getFactory().createPointWriteRequestMsg();
    }
    else if (SentienceCloudConstants.MULTI_POINT_WRITE_COMMAND.equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
          "1".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      request = cloudDevice.getFactory().createMultiPointWriteRequestMsg();
    }
    else if ("AlarmAckRequest".equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
          "2".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      request = cloudDevice.getFactory().createAlarmAckRequestMsg();
    }
    else if ("GetLastHistoryTimestampResponse".equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
          "1".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      request = cloudDevice.getFactory().createLastHistoryResponseMsg();
    } else if (SentienceCloudConstants.SYSTEM_COMMAND.equals(props.get(SentienceCloudConstants.OBJECTTYPE)) &&
            "1".equals(props.get(SentienceCloudConstants.OBJECTVERSION))) {
      request = cloudDevice.getFactory().createSystemCommandRequestMsg();
    }

    // The payload is turned into a String as UTF-8 before it is decoded.
    // A message that was created but fails to decode is still returned, unless decode throws.
    if (request != null) {
      ((CloudDecodeMsg) request).decode(new String(payload, StandardCharsets.UTF_8));
    }

    return request;
  }

  /**
   * getCloudMessageMapping provides the NiagaraTypeName to Sentience message type mappings.
   * The key in the map is the Niagara type name and the value is the mapped Sentience
   * message type.
   *
   * @return the mapping between niagara types to messages types.
   */
  @Override
  public Map<String, String> getCloudMessageMapping()
  {
    // A new map is built on each call, so callers may change the result without affecting later
    // calls. Every value here must have a matching branch in decodeMessage, or a type that is
    // registered will decode to null.
    Map<String, String> classRegistrations = new HashMap<>();
    classRegistrations.put("CloudPointReadRequest",    SentienceCloudConstants.POINT_READ_COMMAND);
    classRegistrations.put("CloudMultiPointReadRequest",    SentienceCloudConstants.MULTI_POINT_READ_COMMAND);
    classRegistrations.put("CloudPointWriteRequest",   SentienceCloudConstants.POINT_WRITE_COMMAND);
    classRegistrations.put("CloudMultiPointWriteRequest",   SentienceCloudConstants.MULTI_POINT_WRITE_COMMAND);
    classRegistrations.put("CloudAlarmAckRequest",   "AlarmAckRequest");
    classRegistrations.put("CloudLastHistoryResponse", "GetLastHistoryTimestampResponse");
    // The Niagara type name says Response, but it maps to the SystemCommand object type, which
    // decodeMessage treats as an incoming request.
    classRegistrations.put("CloudCommandsResponse", SentienceCloudConstants.SYSTEM_COMMAND);

    return classRegistrations;
  }

  /**
   * Replaces the device used by every message created after this call; messages built earlier keep
   * the device they were given.
   */
  @Override
  public void setDevice(BCloudDevice cloudDevice) {
    this.cloudDevice = cloudDevice;
  }
}
