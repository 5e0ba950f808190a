/*
 * Connection settings an MQTT client reads from its authenticator: broker endpoint and port,
 * client id, certificate alias, owning device and subscriber topics, plus a setter for the current
 * action.
 */
package com.tridium.mqttClientDriver.authenticator;

import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;
import com.tridium.ndriver.BNDevice;

public interface IBasicMqttOptions
{
  public void setCurrentMqttAction(MqttActions mqttAction);
  public MqttSubscriberTopics getSubscriberMap();
  public String getClientID();
  public String getCertificateAlias();
  public BNDevice getDevice();
  public String getBrokerEndpoint();
  public int getBrokerPort();
}
