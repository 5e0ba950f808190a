/*
 * Sends everything written here as the body of an HTTP request on the given connection, and checks
 * the cancel hint before each write. Closing flushes the body, passes the connection to
 * BDaemonSession.readFully, then closes the stream and the connection.
 */
package com.tridium.platform.daemon;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.net.HttpConnection;
import javax.baja.platform.ICancelHint;

/**
 * OutputStream used to POST the client output to
 * the server.
 *
 */
class PostOutputStream
  extends OutputStream
{

  /**
   * The cancel check runs before getOutputStream, so an already-canceled hint opens no body
   * stream.
   */
  public PostOutputStream(HttpConnection conn, ICancelHint cancelHint)
    throws IOException
  {
    if (canceled(cancelHint)) throw new ICancelHint.CanceledException();
    this.conn = conn;
    this.out = conn.getOutputStream();
    this.cancelHint = cancelHint;
  }

  public void close()
    throws IOException
  {
    // Nested finally blocks make conn.close() run even if readFully or out.close() throws.
    try
    {
      out.flush();
      BDaemonSession.readFully(conn);
    }
    finally
    {
      try
      {
        out.close();
      }
      finally
      {
        conn.close();
      }
    }
  }

  /**
   * Unlike the write methods, flush makes no cancel check.
   */
  public void flush()
    throws IOException
  {
    out.flush();
  }

  public void write(int b)
    throws IOException
  {
    if (canceled(cancelHint)) throw new ICancelHint.CanceledException();
    out.write(b);
  }

  public void write(byte[] b)
    throws IOException
  {
    if (canceled(cancelHint)) throw new ICancelHint.CanceledException();
    out.write(b);
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    if (canceled(cancelHint)) throw new ICancelHint.CanceledException();
    out.write(b, off, len);
  }

  /**
   * A null hint counts as never canceled.
   */
  public static boolean canceled(ICancelHint i)
  {
    return (i != null) && i.isCanceled();
  }

  private HttpConnection conn;
  private OutputStream out;
  private ICancelHint cancelHint;

}
