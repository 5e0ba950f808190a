package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;

/**
 * MessageClient handles the messages that arrive on a fox circuit in between the chunks of a
 * chunked transfer (ChunkedInputStream hands each such message to its clients in turn).
 */
public interface MessageClient
{
  /**
   * @return true if the message was handled, false to offer it to the next client.
   */
  boolean handleMessage(FoxMessage message) throws Exception;

  /**
   * The transfer is over: no more messages come.
   */
  void close();
}
