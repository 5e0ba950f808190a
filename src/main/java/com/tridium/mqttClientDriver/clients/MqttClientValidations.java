/*
 * Checks an MQTT device's client state before a connect or disconnect, and checks its connection
 * settings before a client is built. Each failed check first writes a localized message to the
 * device's status, so the reason shows there. The connect and disconnect state checks then return
 * false, while the settings checks throw a LocalizableRuntimeException carrying the same lexicon
 * key. One shared instance is handed out, and it holds no state of its own.
 */
package com.tridium.mqttClientDriver.clients;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.generic.IGenericConnectionOptions;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import javax.baja.security.BPassword;
import javax.baja.sys.LocalizableRuntimeException;

public class MqttClientValidations {

  /**
   * Created eagerly when the class loads; the private constructor below keeps it the only
   * instance.
   */
  private static MqttClientValidations clientValidations = new MqttClientValidations();

  private MqttClientValidations() {

  }

  public static MqttClientValidations getMqttClientValidationsInstance() {
    return clientValidations;
  }

  /**
   * Returns false only when a client exists and reports itself connected; a null client means
   * nothing has connected yet, so connecting may go ahead.
   */
  public boolean validateConnectParams(BAbstractMqttDevice device, INiagaraMqttClient client) {
    if ((client != null) && client.isConnected()) {
      String message = BAbstractMqttDevice.lex.get("clientAlreadyConnectedConnectionError", null);
      device.setStatusMessage(message);
      return false;
    }

    return true;
  }

  /**
   * Returns false only for a non-null client that is already disconnected; a null client passes,
   * so callers must handle a missing client themselves.
   */
  public boolean validateDisconnectParams(BAbstractMqttDevice device, INiagaraMqttClient client) {
    if ((client != null) && !client.isConnected()) {
      String message = BAbstractMqttDevice.lex.get("clientAlreadyDisconnectedConnectionError");
      device.setStatusMessage(message);
      return false;
    }

    return true;
  }
  
  /**
   * Either returns true or throws; it never returns false. Checks run in a fixed order and stop at
   * the first failure: client ID, broker endpoint, credentials, LWT topic and message, then client
   * ID uniqueness on the network. LWT fields are read from options.getDevice() cast to
   * BAbstractMqttDevice, while status messages go to the device argument.
   */
  public boolean validateMQTTParams(BAbstractMqttDevice device, IGenericConnectionOptions options) {
    if (device == null) {
      throw new LocalizableRuntimeException("abstractMqttDriver", "nullBMqttClientDriverDeviceObject");
    }

    String brokerEndpoint = options.getBrokerEndpoint();
    boolean enableLogin = options.getConnectionType() == BMqttConnectionType.UserLoginOverSSL;
    // These reads happen before any check, so options must supply a non-null username-and-password
    // object even when login is off.
    String username = options.getUsernameAndPassword().getUsername();
    BPassword password = options.getUsernameAndPassword().getPassword();
    boolean enableLWT = ((BAbstractMqttDevice)options.getDevice()).getEnableLWT();
    String topicLWT = ((BAbstractMqttDevice)options.getDevice()).getTopicForLWT();
    String messageForLWT = ((BAbstractMqttDevice)options.getDevice()).getMessageForLWT();
    String clientId = options.getClientID();

    if((clientId == null) || ("".equals(clientId))){
      String message = BAbstractMqttDevice.lex.get("emptyClientIdConnectionError");
      device.setStatusMessage(message);
      throw new LocalizableRuntimeException("abstractMqttDriver", "emptyClientIdConnectionError");

    } else {

      if ((brokerEndpoint == null) || ("".equals(brokerEndpoint))) {
        String message = BAbstractMqttDevice.lex.get("emptyIpAddressConnectionError");
        device.setStatusMessage(message);
        throw new LocalizableRuntimeException("abstractMqttDriver", "emptyIpAddressConnectionError");

      } else {

        // Credentials are only required for the UserLoginOverSSL connection type; with any other
        // type, empty ones pass.
        if (enableLogin) {
          // The username is checked first. A password then counts as missing when it is the
          // DEFAULT instance, null, isNull(), or has an empty value; the null test comes before
          // isNull() so that call is skipped for null.
          if ((username == null) || ("".equals(username))) {
            String message = BAbstractMqttDevice.lex.get("emptyUsernameConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver", "emptyUsernameConnectionError");

          } else if ((password == BPassword.DEFAULT) ||
                  (password == null) ||
                  ("".equals(password)) ||
                  (password.isNull()) ||
                  ("".equals(password.getValue()))) {
            String message = BAbstractMqttDevice.lex.get("emptyPasswordConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver", "emptyPasswordConnectionError");
          }
        }

        // LWT topic and message are only required when LWT is enabled; the topic is checked first,
        // so a device missing both reports the topic error.
        if (enableLWT) {
          if ((topicLWT == null) || ("".equals(topicLWT))) {
            String message = BAbstractMqttDevice.lex.get("emptyTopicForLWTConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver", "emptyTopicForLWTConnectionError");

          } else if ((messageForLWT == null) || ("".equals(messageForLWT))) {
            String message = BAbstractMqttDevice.lex.get("emptyMessageForLWTForLWTConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver", "emptyMessageForLWTForLWTConnectionError");
          }
        }

        // Runs last, only after every local field check has passed, so the network is queried only
        // for otherwise complete settings.
        if(device.getMqttClientDriverNetwork().clientIdExists(clientId)){
          String message = BAbstractMqttDevice.lex.get("duplicateClientId");
          device.setStatusMessage(message);
          throw new LocalizableRuntimeException("abstractMqttDriver", "duplicateClientId");
        }
      }
    }

    return true;
  }
}
