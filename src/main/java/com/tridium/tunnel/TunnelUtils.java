package com.tridium.tunnel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Reading and writing the tunnel protocol's frames: the four MAGIC bytes, a message type byte, and
 * for strings and auth data a 4-byte length and UTF-8 bytes.
 */
public final class TunnelUtils
  implements TunnelConst
{
  private TunnelUtils() {}

  /**
   * Reads the MAGIC bytes and the message type that follows them.
   * @throws TunnelMagicException when the frame does not start with MAGIC
   */
  public static int readMessage(DataInputStream in, String who)
    throws IOException, TunnelException
  {
    for (byte b : MAGIC)
    {
      int c = in.read();
      if (c < 0) throw new EOFException(who + ": end of stream");
      if (c != (b & 0xff)) throw new TunnelMagicException();
    }
    int msgType = in.read();
    if (msgType < 0) throw new EOFException(who + ": end of stream");
    if (log.isLoggable(java.util.logging.Level.FINE)) log.fine(who + " recv message " + msgType);
    return msgType;
  }

  /** Writes a frame of the message type alone. */
  public static void writeMessage(DataOutputStream out, int msgType)
    throws IOException
  {
    out.write(MAGIC);
    out.write(msgType);
    out.flush();
  }

  /** Writes the message of a refused session: its type and its data. */
  static void writeException(DataOutputStream out, TunnelException e)
    throws IOException
  {
    out.write(MAGIC);
    out.write(e.getMessageType());
    e.writeData(out);
    out.flush();
  }

  /** Reads a 4-byte length and that many UTF-8 bytes. */
  public static String readString(DataInputStream in)
    throws IOException
  {
    int len = in.readInt();
    if (len < 0 || len > MAX_STRING) throw new IOException("Invalid string length: " + len);
    byte[] bytes = new byte[len];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static void writeString(DataOutputStream out, String s)
    throws IOException
  {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  /**
   * Reads one step of a login exchange: a MSG_AUTH_DATA frame with its text.
   * @throws TunnelException MSG_AUTH_FAIL when another message comes instead
   */
  public static String readAuthData(DataInputStream in)
    throws IOException, TunnelException
  {
    int msgType = readMessage(in, "auth");
    if (msgType != MSG_AUTH_DATA) throw new TunnelException(MSG_AUTH_FAIL, "expected auth data, got message " + msgType);
    return readString(in);
  }

  /** Writes one step of a login exchange as a MSG_AUTH_DATA frame. */
  public static void writeAuthData(DataOutputStream out, String data)
    throws IOException
  {
    out.write(MAGIC);
    out.write(MSG_AUTH_DATA);
    writeString(out, data);
    out.flush();
  }

  public static final Logger log = Logger.getLogger("tunnel");

  private static final int MAX_STRING = 64 * 1024;
}
