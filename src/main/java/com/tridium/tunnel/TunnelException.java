/*
 * Checked exception carrying a tunnel message type and an optional error text. The one-argument
 * constructor leaves the text empty, and because the other uses Optional.of, passing a null
 * message throws NullPointerException.
 */
package com.tridium.tunnel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Optional;

public class TunnelException
  extends Exception
{
  public TunnelException(int messageType)
  {
    this.messageType = messageType;
    errorMessage = Optional.empty();
  }
  
  public TunnelException(int messageType, String errorMessage)
  {
    this.messageType = messageType;
    this.errorMessage = Optional.of(errorMessage);
  }

  void writeData(DataOutputStream out)
    throws IOException
  {
  }

  public int getMessageType()
  {
    return messageType;
  }
  
  public Optional<String> getErrorMessage() {
    return errorMessage;
  }

  private final int messageType;
  private final Optional<String> errorMessage;
}
