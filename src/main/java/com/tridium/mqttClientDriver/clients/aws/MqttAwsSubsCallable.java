/*
 * Delivers one message received from AWS IoT to every subscriber point registered for its topic,
 * as a task that can run on an executor. The constructor only stores the options, topic and
 * message. call then looks the topic up in the options' subscriber map, builds a driver message
 * from the payload and QoS for each point, and has that point save it. Any failure is logged
 * rather than thrown.
 */
package com.tridium.mqttClientDriver.clients.aws;

import com.amazonaws.services.iot.client.AWSIotMessage;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.IBasicMqttOptions;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttClientAbstractSubscriberPoint;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class MqttAwsSubsCallable implements Callable<String> {

  /**
   * Uses the same logger name as the AWS IoT client class, so delivery logs and connection logs
   * appear together.
   */
  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.mqttClient");

  private String topic;
  private IBasicMqttOptions options;
  private AWSIotMessage message;

  public MqttAwsSubsCallable (IBasicMqttOptions options,
                              String topic, AWSIotMessage message) {

    this.topic = topic;
    this.options = options;
    this.message = message;
  }

  /**
   * Returns the topic once delivery has been attempted, or null if an exception escapes
   * updatePoints; since updatePoints catches everything inside its try, null only comes from
   * getSubscriberMap throwing.
   */
  @Override
  public String call() throws Exception {
    try {
      updatePoints(options, topic, message);
      return topic;

    }catch(Exception e) {
      logger.fine(e.getMessage());
      return null;
    }
  }

  /*
      Updates all points subscribed to the topic with the received message.
   */
  private void updatePoints(IBasicMqttOptions connectOptions, String topic, AWSIotMessage message) {
    MqttSubscriberTopics subscriberMaps = connectOptions.getSubscriberMap();

    try {
      // Every point found for the topic gets the message, so two points on one topic both receive
      // it; an empty list simply skips the loop.
      List<BMqttClientAbstractSubscriberPoint> points = subscriberMaps.findAllSubscribedPoints(topic);
      for (BMqttClientAbstractSubscriberPoint subscriberPoint : points) {
        try {
          // A new message object is built for each point from the SDK message's QoS and string
          // payload, so no two points share one instance.
          MqttAwsMessage awsMessage = new MqttAwsMessage(topic, message.getQos(), message.getStringPayload());
          subscriberPoint.saveValueToPoint(awsMessage);
        } catch (Exception e) {
          // The fine entry keeps the exception text, while the warning shows the localized
          // message.
          logger.fine(e.getMessage());
          logger.warning(BAbstractMqttDevice.lex.get("couldNotSubscribe"));
        }
      }

    } catch (Exception e) {
      // A failing point does not stop delivery to the others; failures are logged, not thrown.
      logger.fine(e.getMessage());
      logger.warning(BAbstractMqttDevice.lex.get("couldNotSubscribe"));
    }
  }
}
