/*
 * Common contract through which the network forwards subscribe-all and unsubscribe-all to each
 * child device.
 */
package com.tridium.mqttClientDriver;

public interface IBaseMqttDevice
{
  public void doSubscribeAll();
  public void doUnsubscribeAll();

}
