/*
 * Splits one byte stream across successive streams taken from a supplier, so each slice receives
 * exactly limit bytes before it is flushed and closed. The first stream is obtained lazily on the
 * first write. A new stream is fetched as soon as a slice fills, even if no further bytes follow.
 * The count field tracks bytes in the current slice and stays below limit between calls.
 */
package com.tridium.cloud.client.backup;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

/**
 * An output stream that switches to a new output stream from the factory each time
 * a certain amount of bytes has been written to the current one.
 */
public final class SlicedOutputStream
  extends OutputStream
{

  public SlicedOutputStream(final int limit, final Supplier<OutputStream> outFactory)
  {
    // A non-positive limit is rejected, since no slice could ever hold a byte.
    if (limit <= 0)
    {
      throw new IndexOutOfBoundsException("Limit must be great than zero");
    }

    this.limit = limit;
    this.outFactory = outFactory;
  }

  @Override
  public void write(final int b) throws IOException
  {
    if (out == null)
    {
      out = outFactory.get();
    }

    out.write(b);

    // With limit 3, the third byte written closes the slice and opens the next one.
    count++;
    if (count >= limit)
    {
      count = 0;
      out.flush();
      out.close();
      out = outFactory.get();
    }
  }

  @Override
  public void write(final byte[] b, int off, int len) throws IOException
  {
    if (out == null)
    {
      out = outFactory.get();
    }

    // With limit 4, count 1 and len 10, the loop writes 3 bytes, then 4, each followed by a new
    // stream, and exits with len 3. The tail is written below and leaves count at 3.
    while (len >= limit - count)
    {
      int newLen = limit - count;
      out.write(b, off, newLen);

      off += newLen;
      len -= newLen;
      count = 0;

      out.flush();
      out.close();
      out = outFactory.get();
    }

    if (len > 0)
    {
      out.write(b, off, len);
      count += len;

      if (count >= limit)
      {
        count = 0;
        out.flush();
        out.close();
        out = outFactory.get();
      }
    }
  }

  @Override
  public void flush() throws IOException
  {
    if (out != null)
    {
      out.flush();
    }
  }

  @Override
  public void close() throws IOException
  {
    if (out != null)
    {
      // Flushes and closes only the current slice; earlier slices were closed when they filled.
      try (OutputStream out = this.out)
      {
        out.flush();
      }
    }
  }

  private final int limit;
  private final Supplier<OutputStream> outFactory;
  private OutputStream out;
  private int count;
}
