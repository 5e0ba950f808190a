/*
 * Publishes one message through an AWS IoT client as an executor task and yields the topic when
 * the task completes.
 */
package com.tridium.mqttClientDriver.clients.aws;

import com.amazonaws.services.iot.client.AWSIotConnectionStatus;
import com.amazonaws.services.iot.client.AWSIotMqttClient;
import com.amazonaws.services.iot.client.AWSIotQos;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class MqttAwsPubCallable implements Callable<String> {

  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.mqttClient");

  private AWSIotMqttClient mqttClient = null;
  private String message;
  private String topic;
  private int qos;

  public MqttAwsPubCallable (String topic, AWSIotMqttClient mqttClient,
                             int qos, String message) {
    this.mqttClient = mqttClient;
    this.message = message;
    this.topic = topic;
    this.qos = qos;
  }

  @Override
  public String call() throws Exception{
    try{
      // When the client is null or not CONNECTED, nothing is sent and the topic is still returned,
      // so the task's Future shows success for a message that was not sent.
      if( (mqttClient != null) &&
              (mqttClient.getConnectionStatus() == AWSIotConnectionStatus.CONNECTED) ){

        // Assuming qos always between 0 - 1
        mqttClient.publish(topic, AWSIotQos.valueOf(qos), message);
      }

    }catch(Exception e){
      // The rethrow completes the task's Future with the exception, but MqttClientAwsIoT.publish
      // does not keep that Future, so this fine-level log line is where a lost publish shows.
      logger.fine(BAbstractMqttDevice.lex.getText("publishMessageLost",
              new Object[]{e.getMessage()}));
      throw e;

    }

    return topic;
  }
}
