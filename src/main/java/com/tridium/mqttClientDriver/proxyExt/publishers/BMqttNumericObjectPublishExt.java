/*
 * Publishes a numeric point's write value as decimal text through the base class's publish path.
 * That path sends the message only when checkIfMessageIsOfCorrectType accepts it as parseable by
 * Double.parseDouble.
 */
package com.tridium.mqttClientDriver.proxyExt.publishers;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT Numeric publisher point.
 *
 */
@NiagaraType
public class BMqttNumericObjectPublishExt extends BMqttClientAbstractPublisherPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttNumericObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttNumericObjectPublishExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttNumericObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  @Override
  public boolean checkIfMessageIsOfCorrectType(String message){
    try {
      // Any text that Double.parseDouble accepts passes, including "NaN", "Infinity" and exponent
      // forms; a null message throws and yields false.
      Double.parseDouble(message);
    }catch (Exception e){
      return false;
    }
    return true;
  }

  @Override
  protected String getMessageToPublish() {
    BStatusValue statusValue = getWriteValue();
    // Double.toString keeps a fraction part, so 21 becomes "21.0", and values of 10^7 or more
    // switch to exponent form such as "1.0E7".
    return Double.toString(((BStatusNumeric) statusValue).getNumeric());
  }
}
