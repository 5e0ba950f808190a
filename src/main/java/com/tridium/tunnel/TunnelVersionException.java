/*
 * Tunnel exception built from a message type and text whose writeData output is the single int 2.
 */
package com.tridium.tunnel;

import java.io.DataOutputStream;
import java.io.IOException;

public class TunnelVersionException extends TunnelException
{

  public TunnelVersionException(int messageType, String errorMessage)
  { super(messageType, errorMessage); }
  
  void writeData(DataOutputStream out) throws IOException
  { out.writeInt(2); }
  
}
