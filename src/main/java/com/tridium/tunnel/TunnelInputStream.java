/*
 * Adapts a BTunnelConnection to InputStream: availability and bulk reads go straight to the
 * connection, and single-byte reads use a one-byte buffer.
 */
package com.tridium.tunnel;

import java.io.IOException;
import java.io.InputStream;

/*
 *  TunnelInputStream.java - InputStream impl reading from a BTunnelConnection.
 *
 */
public class TunnelInputStream extends InputStream
{

  public TunnelInputStream(BTunnelConnection conn)
  { 
    this.conn = conn;
  }

  public int available() throws IOException
  { 
    return conn.bytesAvailable();
  }

  public int read() throws IOException
  { 
    int ret = conn.read(single, 0, 1);
    if (ret < 0) return ret;
    // Masking maps a signed byte such as -1 to 255, so data never looks like a negative result.
    return single[0] & 0xff;
  }

  public int read(byte b[], int off, int len) throws IOException
  { 
    return conn.read(b, off, len);
  }

  byte[] single = new byte[1];
  BTunnelConnection conn;
  
}
