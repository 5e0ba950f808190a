/*
 * Listener registered with the AWS IoT client for one topic. Each message it receives is queued on
 * the client's thread pool as an MqttAwsSubsCallable, so point updates run on a pool thread rather
 * than inside onMessage.
 */
package com.tridium.mqttClientDriver.clients.aws;

import com.amazonaws.services.iot.client.AWSIotMessage;
import com.amazonaws.services.iot.client.AWSIotQos;
import com.amazonaws.services.iot.client.AWSIotTopic;
import com.tridium.mqttClientDriver.authenticator.IBasicMqttOptions;

import java.util.concurrent.ThreadPoolExecutor;

public class MqttAwsTopic extends AWSIotTopic {
  private ThreadPoolExecutor executorService;
  private IBasicMqttOptions connectOptions;

  public MqttAwsTopic(String topic, AWSIotQos qos,
                      ThreadPoolExecutor executorService, IBasicMqttOptions connectOptions) {
    super(topic, qos);
    this.executorService = executorService;
    this.connectOptions = connectOptions;
  }

  @Override
  public void onMessage(AWSIotMessage message) {
    // With no executor, the message is dropped without a log. The topic passed on is the inherited
    // field set by the constructor, that is, the subscribed topic rather than the message's own.
    if (executorService != null) {
      executorService.submit(new MqttAwsSubsCallable(connectOptions, topic, message));
    }
  }
}
