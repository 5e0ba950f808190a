/*
 * Publishes a string point's write value unchanged as the message text. The type check accepts
 * every message, so the base class publishes whenever the point is enabled and the client is
 * connected.
 */
package com.tridium.mqttClientDriver.proxyExt.publishers;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT String publisher point.
 *
 */
@NiagaraType
public class BMqttStringObjectPublishExt extends BMqttClientAbstractPublisherPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttStringObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttStringObjectPublishExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttStringObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  @Override
  protected String getMessageToPublish() {
    BStatusValue statusValue = getWriteValue();
    // The cast requires the write value to be a BStatusString.
    return ((BStatusString) statusValue).getValue();
  }

  @Override
  public boolean checkIfMessageIsOfCorrectType(String message){
    // Null and empty text are accepted too, so no string value is filtered out before publishing.
    return true;
  }
}
