package com.tridium.platform.daemon;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads console output that is framed as a 4-byte big-endian length
 * followed by that many bytes of data.  Web socket streams are passed
 * through unchanged.
 */
public class ConsoleInputStream
  extends InputStream
{
  public static ConsoleInputStream make(InputStream in)
  {
    return make(in, false);
  }

  public static ConsoleInputStream make(InputStream in, boolean isWebSocket)
  {
    // A null source gives a null stream rather than a wrapper around null.
    return (in == null) ? null : new ConsoleInputStream(in, isWebSocket);
  }

  private ConsoleInputStream(InputStream in, boolean isWebSocket)
  {
    this.in = in;
    this.isWebSocket = isWebSocket;
  }

  private boolean isWebSocket()
  {
    return isWebSocket;
  }

  @Override
  public void close() throws IOException
  {
    // Clearing in marks the stream closed; every later read or skip then throws IOException.
    if (in == null)
    {
      return;
    }
    in.close();
    in = null;
  }

  @Override
  public long skip(long len) throws IOException
  {
    if (in == null)
    {
      throw new IOException("skip() on closed stream");
    }

    if (isWebSocket())
    {
      return in.skip(len);
    }

    if (!checkBuffer())
    {
      // skip returns 0 at end of stream instead of throwing.
      return 0;
    }

    long avail = bufSize - nextRead;
    long toSkip = (len <= avail) ? len : avail;
    nextRead += toSkip;
    return toSkip;
  }

  /**
   * @throws IOException if connection problems arise.
   */
  @Override
  public int read(byte[] outBuf) throws IOException
  {
    return read(outBuf, 0, outBuf.length);
  }

  /**
   * @see #read(byte[])
   * @throws IOException if connection problems arise.
   */
  @Override
  public int read(byte[] outBuf, int offset, int len) throws IOException
  {
    if (in == null)
    {
      throw new IOException("read() on closed stream");
    }

    if (isWebSocket())
    {
      return in.read(outBuf, offset, len);
    }

    if (!checkBuffer())
    {
      // At end of stream read(byte[]) throws EOFException instead of returning -1, unlike read().
      throwEOFException("Error in checkBuffer");
    }

    int avail = bufSize - nextRead; //number of bytes available (counting currently)
    // A read returns at most what is left of the current chunk, never bytes from the next frame.
    int toRead = (len <= avail) ? len : avail;
    System.arraycopy(buf, nextRead, outBuf, offset, toRead);
    nextRead += toRead;
    return toRead;
  }

  /**
   * Read a byte from this stream.
   * @throws IOException if connection problems arise.
   */
  @Override
  public int read() throws IOException
  {
    if (in == null)
    {
      throw new IOException("read() on closed stream");
    }

    if (isWebSocket())
    {
      return in.read();
    }

    if (!checkBuffer())
    {
      return -1;
    }
    int result = buf[nextRead] & 0xff;
    nextRead++;
    return result;
  }

  /**
   * Check the buffer.  Returns true if we have valid data,
   *  false otherwise.
   * @throws IOException if connection problems arise.
   */
  private boolean checkBuffer() throws IOException
  {
    if (in == null)
    {
      throw new IOException("Called checkBuffer() on closed stream");
    }

    if (isWebSocket())
    {
      return true;
    }

    // Loop until a chunk is buffered; a zero-length frame skips its read and the next header is
    // read on the next pass.
    while (nextRead >= bufSize) // no data
    {
      if (pendingRead == 0)
      {
        int b;
        if ((b = in.read()) == -1)
        {
          throwEOFException("invalid buflength byte 0");
        }
        // The four header bytes build a big-endian length, for example 00 00 01 00 gives 256.
        pendingRead = b << 24;
        try
        {
          if ((b = in.read()) == -1)
          {
            throwEOFException("invalid buflength byte 1");
          }
          pendingRead += b << 16;
          if ((b = in.read()) == -1)
          {
            throwEOFException("invalid buflength byte 2");
          }
          pendingRead += b << 8;
          if ((b = in.read()) == -1)
          {
            throwEOFException("invalid buflength byte 3");
          }
          pendingRead += b << 0;
        }
        catch(InterruptedIOException ste)
        {
          // Reset on a timeout so the next call starts a fresh header instead of using a
          // half-built length.
          pendingRead = 0;
          throw new IOException("Timeout while reading buffer size");
        }
      }

      // Frames larger than the 8192-byte buffer cannot be held, so all state is reset and the
      // stream is treated as corrupt.
      if (pendingRead > 8192)  // reset stream
      {
        int badSize = pendingRead;
        bufSize = 0;
        nextRead = 0;
        pendingRead = 0;
        throw new IOException("Improper buffer size ("+badSize+"), stream probably corrupt");
      }
      if (pendingRead > 0) // read the pending frame data
      {
        // A single read may return fewer bytes than the frame holds; pendingRead keeps the rest so
        // the next pass reads data, not a new header.
        bufSize = in.read(buf, 0, pendingRead);
        if (bufSize < 0)  // end of stream
        {
          bufSize = 0;
          nextRead = 0;
          return false;
        }
        pendingRead -= bufSize;
        nextRead = 0;
        return true;
      }
      else if (pendingRead < 0)
      {
        bufSize = 0;
        nextRead = 0;
        throw new IOException("Improper buffer size, stream probably corrupt");
      }
    }
    return true;
  }

  private static void throwEOFException(String traceMessage) throws EOFException
  {
    EOFException e = new EOFException();
    if (log.isLoggable(Level.FINE))
    {
      log.log(Level.FINE, traceMessage, e);
    }
    throw e;
  }


  private InputStream in; // network input
  private final boolean isWebSocket;
  private final byte[] buf = new byte[8192]; // buffer
  private int bufSize = 0; // bufSize
  private int pendingRead = 0; // remaining unread
  private int nextRead = 0; // next byte to read
  public static Logger log = Logger.getLogger("platform.console");
}
