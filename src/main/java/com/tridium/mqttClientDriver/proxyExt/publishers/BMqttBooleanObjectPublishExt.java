package com.tridium.mqttClientDriver.proxyExt.publishers;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class implements a MQTT Boolean publisher point.
 *
 */
@NiagaraType
public class BMqttBooleanObjectPublishExt extends BMqttClientAbstractPublisherPoint {

  /*
  -----------------------------------------------------------------------------------------
    begin block for microGen BMqttBooleanObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BMqttBooleanObjectPublishExt.class);

  /*
  -----------------------------------------------------------------------------------------
    end block for BMqttBooleanObjectPublishExt
  -----------------------------------------------------------------------------------------
   */

  @Override
  protected String getMessageToPublish() {
    BStatusValue statusValue = getWriteValue();
    // The cast assumes the write value is always a BStatusBoolean; any other status type throws
    // ClassCastException here rather than publishing.
    boolean value = ((BStatusBoolean) statusValue).getBoolean();

    // Produces only the lowercase strings "true" or "false", which always pass the
    // case-insensitive check below.
    return Boolean.toString(value);
  }


  /**
   * Checks if the value that will be sent is of the expected type (boolean).
   * @param message the message to check
   * @return <code>true</code> if the message is of the correct type, otherwise <code>false</code>
   */
  @Override
  public boolean checkIfMessageIsOfCorrectType(String message) {
    // Case-insensitive, so "TRUE" or "False" pass; null and any other text are rejected and the
    // publish is silently skipped.
    if (message != null && (message.equalsIgnoreCase("true") || message.equalsIgnoreCase("false")))
      return true;
    else
      return false;
  }

}
