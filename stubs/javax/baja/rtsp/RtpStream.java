// Stand-in for the framework's RTSP/RTP client (javax.baja.rtsp): the RTP packets of an RTSP session
// as they arrive. Read packet by packet (size, readPacket) or as the stream of their payloads.
package javax.baja.rtsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RtpStream
  extends InputStream
{
  /** The number of packets received and not yet read. */
  public int size() { return packets.size(); }

  /** The next packet; waits for one up to the read timeout. */
  public RtpPacket readPacket()
    throws IOException
  {
    try
    {
      RtpPacket p = packets.poll(timeout, TimeUnit.MILLISECONDS);
      if (p == null) throw new IOException(closed ? "RTP stream closed" : "RTP stream timed out");
      if (p == END) { packets.add(END); throw new IOException("RTP stream closed"); }
      return p;
    }
    catch (InterruptedException e) { throw new IOException(e); }
  }

  public int read()
    throws IOException
  {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    if (len == 0) return 0;
    while (current == null || pos >= current.length)
    {
      if (closed && packets.isEmpty()) return -1;
      try { current = readPacket().payload; }
      catch (IOException e) { if (closed) return -1; throw e; }
      pos = 0;
    }
    int n = Math.min(len, current.length - pos);
    System.arraycopy(current, pos, b, off, n);
    pos += n;
    return n;
  }

  public void close() { end(); }

  void add(RtpPacket p) { packets.add(p); }

  void end()
  {
    closed = true;
    packets.add(END);
  }

  int timeout = 60000;
  private final LinkedBlockingQueue<RtpPacket> packets = new LinkedBlockingQueue<>();
  private volatile boolean closed;
  private byte[] current;
  private int pos;
  private static final RtpPacket END;
  static
  {
    try { END = new RtpPacket(new byte[12], 12); }
    catch (IOException e) { throw new ExceptionInInitializerError(e); }
  }
}
