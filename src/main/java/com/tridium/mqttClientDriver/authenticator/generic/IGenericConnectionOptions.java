/*
 * Adds what the Paho client needs beyond the basic options: connection type, username and
 * password, SSL/TLS version, and a getter for the current action, whose setter is in
 * IBasicMqttOptions.
 */
package com.tridium.mqttClientDriver.authenticator.generic;

import com.tridium.mqttClientDriver.authenticator.IBasicMqttOptions;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.mqttClientDriver.util.MqttActions;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.BSslTlsEnum;

public interface IGenericConnectionOptions extends IBasicMqttOptions
{
  public BMqttConnectionType getConnectionType();
  public BUsernameAndPassword getUsernameAndPassword();
  public BSslTlsEnum getSslVersion();
  public MqttActions getCurrentMqttAction();
}
