/*
 * Turns a received MQTT payload into the boolean point's value. A null payload is only logged; the
 * exact texts "true" and "false" set the value with ok status; any other text fails the read.
 */
package com.tridium.mqttClientDriver.proxyExt.subscribers;

import com.tridium.mqttClientDriver.clients.INiagaraMessage;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT Boolean subscriber point.
 *
 */
@NiagaraType
public class BMqttBooleanObjectSubscribeExt extends BMqttClientAbstractSubscriberPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttBooleanObjectSubscribeExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttBooleanObjectSubscribeExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttBooleanObjectSubscribeExt
  -----------------------------------------------------------------------------------------
   */

  /**
   * Save the value of the subscribed message to the point
   * @param message the message that was received
   */
  @Override
  public void saveValueToPoint(INiagaraMessage message) {
    byte[] byteMsg = message.getMessagePayload();
    if (!isValidPayload(byteMsg)) {
      logger.warning("Invalid message.");
      return;
    }

    // The bytes are decoded with the platform default charset, and the match is case-sensitive, so
    // "TRUE" or " true" are rejected.
    String msg = new String(message.getMessagePayload());
    try {
      if (!"true".equals(msg) && !"false".equals(msg)){
        throw new LocalizableRuntimeException("abstractMqttDriver", "invalidBoolSubscriberFormat");
      }
      boolean value = Boolean.valueOf(msg);
      BStatusBoolean val = new BStatusBoolean(value);
      readOk(val);
    }
    catch (Exception e) {
      String exceptionMessage = lex.get("invalidBoolSubscriberFormat");
      // Every failure, including the format exception thrown above, reports the same localized
      // invalid-format text, so the point shows one consistent fault message.
      readFail(exceptionMessage);
      logger.fine(exceptionMessage);
    }
  }
}
