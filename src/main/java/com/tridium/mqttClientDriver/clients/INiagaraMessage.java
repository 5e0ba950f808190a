package com.tridium.mqttClientDriver.clients;

/**
 * Payload may be null
 */
public interface INiagaraMessage {

  /**
   * Returns the raw bytes of the received message; callers must handle a null result.
   */
  public abstract byte[] getMessagePayload();
}
