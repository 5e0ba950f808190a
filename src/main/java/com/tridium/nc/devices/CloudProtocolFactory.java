package com.tridium.nc.devices;

import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.sentience.SentienceRegisterCmdRequestV1;

import java.util.List;
import java.util.Map;

/**
 * Makes the messages of one cloud protocol for a cloud device, and reads the messages the cloud
 * sends.
 */
public interface CloudProtocolFactory
{
  CloudEncodeMsg createNewAlarmMsg();

  CloudEncodeMsg createAlarmChangedMsg();

  CloudEncodeMsg createBatchAlarmMsg();

  CloudEncodeMsg createRegisterCmdRequestMsg(List<SentienceRegisterCmdRequestV1.RegisterCommandTypes> cmds);

  CloudDecodeMsg createAlarmAckRequestMsg();

  CloudEncodeMsg createAlarmAckResponseMsg();

  CloudDecodeMsg createPointReadRequestMsg();

  CloudEncodeMsg createPointReadResponseMsg();

  CloudDecodeMsg createMultiPointReadRequestMsg();

  CloudEncodeMsg createMultiPointReadResponseMsg();

  CloudReadHandler createReadHandler();

  CloudDecodeMsg createPointWriteRequestMsg();

  CloudEncodeMsg createPointWriteResponseMsg();

  CloudDecodeMsg createMultiPointWriteRequestMsg();

  CloudEncodeMsg createMultiPointWriteResponseMsg();

  CloudWriteHandler createWriteHandler();

  CloudEncodeMsg createLastHistoryRequestMsg();

  CloudDecodeMsg createLastHistoryResponseMsg();

  CloudEncodeMsg createHistoryUpdateMsg(NiagaraMessageType messageType);

  CloudDecodeMsg createSystemCommandRequestMsg();

  CloudEncodeMsg createSystemCommandResponseMsg();

  CloudEncodeMsg createNewEventRequestMsg();

  CloudEncodeMsg createSystemInfoMsg();

  /**
   * The message the cloud sent, read by the class of its object type and version, or null when
   * the protocol does not support it.
   */
  CloudMessage decodeMessage(String messageId, byte[] payload, Map<String, String> props);

  /**
   * The protocol's command name for each request or response type of the driver.
   */
  Map<String, String> getCloudMessageMapping();

  /**
   * The device whose connector and constants the messages use.
   */
  void setDevice(BCloudDevice cloudDevice);
}
