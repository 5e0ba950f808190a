package com.tridium.mqttClientDriver.proxyExt.subscribers;

import com.tridium.mqttClientDriver.clients.INiagaraMessage;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT Numeric subscriber point.
 *
 */
@NiagaraType
public class BMqttNumericObjectSubscribeExt  extends BMqttClientAbstractSubscriberPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttNumericObjectSubscribeExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttNumericObjectSubscribeExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttNumericObjectSubscribeExt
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

    String msg = new String(message.getMessagePayload());
    try {
      // Accepts anything Double.parseDouble accepts, such as "NaN" or "1e3", with surrounding
      // whitespace trimmed.
      Double value = Double.parseDouble(msg);
      BStatusNumeric val = new BStatusNumeric(value);
      readOk(val);
    }
    catch (Exception e) {
      // Parse failures keep no exception detail; only the localized text is logged and set on the
      // point.
      String exceptionMessage = lex.get("invalidSubscriberFormat");
      readFail(exceptionMessage);
      logger.warning(exceptionMessage);
    }
  }
}
