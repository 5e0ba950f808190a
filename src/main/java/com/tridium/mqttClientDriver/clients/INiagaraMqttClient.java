package com.tridium.mqttClientDriver.clients;

/**
 * Common contract for a broker connection, so devices can drive any client implementation the same
 * way.
 */
public interface INiagaraMqttClient {

  /**
   * Connects to the same broker
   *
   * @throws Exception
   */
  public abstract void connect() throws Exception;

  /**
   * Disconnects from the client
   * @throws Exception
   */
  public abstract void disconnect() throws Exception;

  /**
   * Publishes messages to broker, using client set during connection.
   * This method may also be used to modify a retained message.
   *
   * @param topic
   * @param qos
   * @param message
   * @param retained
   * @throws Exception
   */
  public abstract void publish(String topic, int qos, String message, boolean retained) throws Exception;

  /**
   * Subscribe to a topic with a specific qos
   * ie: levelOne/levelTwo/# with a qos of 1
   * @param topic
   * @param qos
   *
   * @throws Exception
   */
  public abstract void subscribe(String topic, int qos) throws Exception;

  /**
   * Unsubscribe from a topic
   * ie: levelOne/levelTwo/#
   * @param topic
   *
   * @throws Exception
   */
  public abstract void unsubscribe(String topic) throws Exception;

  /**
   * True only while the underlying client reports an active connection; the validators use this to
   * reject repeated connect or disconnect calls.
   */
  public boolean isConnected();

  // Multi-topic subscribing not supported by AWS IoT Client Library
  public abstract void subscribe(String[] topics, int[] qos) throws Exception;

  // Multi-topic unsubscribing not supported by AWS IoT Client Library
  public abstract void unsubscribe(String[] topics) throws Exception;
}
