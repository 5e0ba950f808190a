/*
 * Builds the MQTT client for a driver device, based on the client kind that the device reports.
 * The Paho kind gets a client built around the device. The test kind gets an inline stub that
 * checks the device parameters when it is created, does nothing for subscribe, unsubscribe and
 * publish, and records only whether connect or disconnect was called last.
 */
package com.tridium.mqttClientDriver.util;

import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.MqttClientValidationsDriverDevice;
import com.tridium.mqttClientDriver.clients.paho.MqttClientPahoDriverDevice;

public class MqttClientFactory
{
    public static INiagaraMqttClient getClient(BAbstractMqttDriverDevice device)
    {
        SupportedClientEnum clientType = device.getSupportedClient();
        // The device must report a kind, because switching on a null enum throws a
        // NullPointerException.
        switch (clientType)
        {
            case PAHO:
                return new MqttClientPahoDriverDevice(device);

            case TEST_CLIENT:

                // Stub client that only validates the device parameters and tracks the connection state
                return new INiagaraMqttClient()
                {
                    // The device parameter checks run as the stub is created, and their outcome is
                    // kept in this field.
                    boolean val = MqttClientValidationsDriverDevice.getMqttClientValidationsInstance().validateMQTTParams(device);
                    // Starts false. Connect sets it true and disconnect sets it false, so calling
                    // disconnect before any connect still leaves it false.
                    boolean isConnected = false;
                    @Override
                    public void connect() throws Exception
                    {
                        isConnected = true;
                    }

                    // In the stub, each subscribe, unsubscribe and publish method returns at once
                    // without contacting a broker.
                    @Override
                    public void subscribe(String topic, int qos) throws Exception
                    {

                    }

                    @Override
                    public void subscribe(String[] topics, int[] qosList) throws Exception
                    {

                    }

                    @Override
                    public void unsubscribe(String topic) throws Exception
                    {

                    }

                    @Override
                    public void unsubscribe(String[] topicsArray) throws Exception
                    {

                    }

                    @Override
                    public void publish(String topic, int qos, String payload, boolean retain) throws Exception
                    {

                    }

                    @Override
                    public boolean isConnected()
                    {
                        return isConnected;
                    }

                    public String generateClientId()
                    {
                        // Returns a fixed id, so every stub instance reports the same client id.
                        return "1233";
                    }

                    @Override
                    public void disconnect() throws Exception
                    {

                        isConnected = false;
                    }
                };
            default:
                return null;
        }
    }
}
