/*
 * Names the operations a client driver can be asked to perform.
 */
package com.tridium.mqttClientDriver.util;

public enum MqttActions
{
  CONNECT,
  PUBLISH,
  SUBSCRIBE,
  UNSUBSCRIBE,
  DISCONNECT,
  NONE,
  SUBSCRIBEALL,
  UNSUBSCRIBEALL
}
