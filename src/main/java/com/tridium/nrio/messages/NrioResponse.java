package com.tridium.nrio.messages;

/**
 *  NrioResponse
 *   a module's answer to a request: the header and data of the received message.
 */
public class NrioResponse
  extends NrioMessage
{
  public NrioResponse()
  {
  }

  /**
   * Decode the received message bytes.
   */
  public NrioInputStream readResponse(byte[] bytes, int length)
  {
    return decodeFromBytes(bytes, length);
  }
}
