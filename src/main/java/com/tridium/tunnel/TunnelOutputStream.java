package com.tridium.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * TunnelOutputStream is a write-buffered OutputStream over a BTunnelConnection.
 * 
 * Written bytes are held in the buffer and sent to the connection on flush().
 */
public class TunnelOutputStream extends ByteArrayOutputStream
{

  public TunnelOutputStream(BTunnelConnection conn)
  { this.conn = conn;  }
  
  /**
   * Sends every buffered byte to the connection, then sets count to zero so later writes reuse the
   * buffer from the start.
   */
  public void flush() throws IOException
  { conn.write(buf, 0, count);  count = 0; }

  /**
   * Connection that receives the buffered bytes on each flush.
   */
  BTunnelConnection conn;
}
