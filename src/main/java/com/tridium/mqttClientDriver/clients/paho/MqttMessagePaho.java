package com.tridium.mqttClientDriver.clients.paho;

import com.tridium.mqttClientDriver.clients.INiagaraMessage;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The wrapper around the MQTTMessage class of Paho.
 * <p>- getMessagePayload() will return the value from the received MQTT message
 */
public class MqttMessagePaho implements INiagaraMessage {

    private MqttMessage message;

    public MqttMessagePaho(MqttMessage message) {
        this.message = message;
    }

    @Override
    public byte[] getMessagePayload() {
        // Returns the payload array of the wrapped Paho message directly, so callers see the same
        // bytes the Paho message holds.
        return this.message.getPayload();
    }
}
