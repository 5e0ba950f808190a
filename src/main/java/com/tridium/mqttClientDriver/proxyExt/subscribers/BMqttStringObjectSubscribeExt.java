package com.tridium.mqttClientDriver.proxyExt.subscribers;

import com.tridium.mqttClientDriver.clients.INiagaraMessage;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class provide the implementation to save the message payload as StatusString.
 *
 */
@NiagaraType
public class BMqttStringObjectSubscribeExt extends BMqttClientAbstractSubscriberPoint
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMqttStringObjectSubscribeExt.class);


  /**
   * Save the message payload to a string status and 
   * {@link #readOk} to flip the status to `ok` and save the message.
   * @param message the received MQTT message
   */
  @Override
  public void saveValueToPoint(INiagaraMessage message)
  {
    // Check for the validity of the message. A valid message will have the payload.
    byte[] byteMsg = message.getMessagePayload();
    // A payload that fails the check is logged and dropped, so the point keeps its previous value
    // and status.
    if (!isValidPayload(byteMsg))
    {
      logger.warning("Invalid message.");
      return;
    }
    // Decodes with the platform default charset, so non-ASCII payloads can read differently on
    // hosts with other defaults.
    String msg = new String(message.getMessagePayload());
    BStatusString val = new BStatusString(msg);
    // readOk sets the status to ok and stores the value in one step.
    readOk(val);
  }
}
