/*
 * Applies the same connect, disconnect and settings checks to a BAbstractMqttDriverDevice, reading
 * every setting (broker IP, login, LWT, client ID) directly from the device instead of from a
 * separate options object. Each failure puts a localized message on the device's status before
 * reporting. The state checks report by returning false, and the settings check reports by
 * throwing a LocalizableRuntimeException with the matching lexicon key. A single stateless
 * instance is shared by all callers.
 */
package com.tridium.mqttClientDriver.clients;

import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import javax.baja.security.BPassword;
import javax.baja.sys.LocalizableRuntimeException;

public class MqttClientValidationsDriverDevice {

  /**
   * Built once at class load; the private constructor prevents any other instance.
   */
  private static final MqttClientValidationsDriverDevice clientValidations =
          new MqttClientValidationsDriverDevice();

  private MqttClientValidationsDriverDevice() {

  }

  public static MqttClientValidationsDriverDevice getMqttClientValidationsInstance() {
    return clientValidations;
  }

  /**
   * False only for a non-null client that already reports a connection; with no client yet, the
   * connect may proceed.
   */
  public boolean validateConnectParams(BAbstractMqttDriverDevice device, INiagaraMqttClient client) {
    if ((client != null) && client.isConnected()) {
      String message = BAbstractMqttDriverDevice.lex.get("clientAlreadyConnectedConnectionError", null);
      device.setStatusMessage(message);
      return false;
    }

    return true;
  }

  /**
   * False only when a client exists but is already disconnected; a null client is not flagged
   * here.
   */
  public boolean validateDisconnectParams(BAbstractMqttDriverDevice device, INiagaraMqttClient client) {
    if ((client != null) && !client.isConnected()) {
      String message = BAbstractMqttDriverDevice.lex.get("clientAlreadyDisconnectedConnectionError");
      device.setStatusMessage(message);
      return false;
    }

    return true;
  }

  /**
   * Returns true or throws at the first failed check, in this order: client ID, broker IP address,
   * credentials, LWT topic then message, and finally client ID uniqueness on the network. A null
   * device throws before any status message can be set.
   */
  public boolean validateMQTTParams(BAbstractMqttDriverDevice device) {
    if (device == null) {
      throw new LocalizableRuntimeException("abstractMqttDriver", "nullBMqttClientDriverDeviceObject");
    }

    String ipAddress = device.getBrokerIpAddress();
    boolean enableLogin = device.getConnectionType() == BMqttConnectionType.UserLoginOverSSL;
    // Read up front for every device, so getUsernameAndPassword() must not return null even when
    // login is not used.
    String username = device.getUsernameAndPassword().getUsername();
    BPassword password = device.getUsernameAndPassword().getPassword();
    boolean enableLWT = device.getEnableLWT();
    String topicLWT = device.getTopicForLWT();
    String messageForLWT = device.getMessageForLWT();
    String clientId = device.getClientID();

    if((clientId == null) || (clientId.isEmpty())) {
      String message = BAbstractMqttDriverDevice.lex.get("emptyClientIdConnectionError");
      device.setStatusMessage(message);
      throw new LocalizableRuntimeException("abstractMqttDriver",
              "emptyClientIdConnectionError");

    } else {

      if ((ipAddress == null) || ("".equals(ipAddress))) {
        String message = BAbstractMqttDriverDevice.lex.get("emptyIpAddressConnectionError");
        device.setStatusMessage(message);
        throw new LocalizableRuntimeException("abstractMqttDriver",
                "emptyIpAddressConnectionError");

      } else {

        // Username and password are checked only for the UserLoginOverSSL connection type.
        if (enableLogin) {
          // A password is rejected when it is the DEFAULT instance, null, isNull(), or has an
          // empty value; null is tested before isNull() so that call is skipped for null.
          if ((username == null) || ("".equals(username))) {
            String message = BAbstractMqttDriverDevice.lex.get("emptyUsernameConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver",
                    "emptyUsernameConnectionError");

          } else if ((password == BPassword.DEFAULT) ||
                  (password == null) ||
                  ("".equals(password)) ||
                  (password.isNull()) ||
                  ("".equals(password.getValue()))) {

            String message = BAbstractMqttDriverDevice.lex.get("emptyPasswordConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver",
                    "emptyPasswordConnectionError");
          }
        }

        // Only enforced with LWT enabled; a missing topic is reported before a missing message.
        if (enableLWT) {
          if ((topicLWT == null) || ("".equals(topicLWT))) {
            String message = BAbstractMqttDriverDevice.lex.get("emptyTopicForLWTConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver",
                    "emptyTopicForLWTConnectionError");

          } else if ((messageForLWT == null) || ("".equals(messageForLWT))) {
            String message = BAbstractMqttDriverDevice.lex.get("emptyMessageForLWTForLWTConnectionError");
            device.setStatusMessage(message);
            throw new LocalizableRuntimeException("abstractMqttDriver",
                    "emptyMessageForLWTForLWTConnectionError");
          }
        }

        // Reached only when every field check above has passed, so the network lookup is the final
        // gate.
        if(device.getMqttClientDriverNetwork().clientIdExists(clientId)){
          String message = BAbstractMqttDriverDevice.lex.get("duplicateClientId");
          device.setStatusMessage(message);
          throw new LocalizableRuntimeException("abstractMqttDriver", "duplicateClientId");
        }
      }
    }

    return true;
  }
}
