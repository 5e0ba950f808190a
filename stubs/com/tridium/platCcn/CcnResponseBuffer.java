// Stand-in for the platform CCN service's reply (com.tridium.platCcn): the command and data of the
// message a controller answered a request with (6 = ack with data, 21 = refused with a code).
package com.tridium.platCcn;

public class CcnResponseBuffer implements CcnDataWrapper
{
  public CcnResponseBuffer(byte command, byte[] data)
  {
    this.command = command;
    this.data = data == null ? new byte[0] : data;
  }

  public byte getResponseCommand() { return command; }
  public byte[] getResponseData() { return data; }
  public int getResponseDataLength() { return data.length; }
  public byte[] getData() { return data; }

  /** An answer the driver can read: an ack or a refusal. */
  public boolean isValidResponse() { return command == 6 || command == 21; }

  public String toString()
  {
    StringBuilder s = new StringBuilder("cmd " + command + " [");
    for (byte b : data) s.append(String.format(" %02x", b & 0xFF));
    return s.append(" ]").toString();
  }

  private final byte command;
  private final byte[] data;
}
