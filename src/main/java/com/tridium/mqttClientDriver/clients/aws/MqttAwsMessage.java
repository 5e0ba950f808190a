/*
 * AWS IoT message that also implements INiagaraMessage, so subscriber points can read its payload
 * through the Niagara interface.
 */
package com.tridium.mqttClientDriver.clients.aws;

import com.amazonaws.services.iot.client.AWSIotMessage;
import com.amazonaws.services.iot.client.AWSIotQos;
import com.tridium.mqttClientDriver.clients.INiagaraMessage;

public class MqttAwsMessage extends AWSIotMessage implements INiagaraMessage {

  public MqttAwsMessage(String topic, AWSIotQos qos) {
    super(topic, qos);
  }

  public MqttAwsMessage(String topic, AWSIotQos qos, byte[] payload) {
    super(topic, qos, payload);
  }

  public MqttAwsMessage(String topic, AWSIotQos qos, String payload) {
    super(topic, qos, payload);
  }

  public byte[] getPayload() {
    return getMessagePayload();
  }

  /**
   * Re-encodes the string form of the payload with the platform default charset
   * (String.getBytes()), or returns null when there is none; getPayload above returns the same
   * bytes.
   */
  public byte[] getMessagePayload() {
    if(getStringPayload() != null)
      return getStringPayload().getBytes();

    return null;
  }
}
