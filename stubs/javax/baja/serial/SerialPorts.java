// Stand-in for the station's serial ports (the platform's port device and its OS driver). A port is
// a line with two ends: the station end, opened by a driver through BSerialHelper.open(), and the
// far end, which a test or a script plays (the peers on the bus). Bytes written at one end are read
// at the other. Plain stand-in: no baud rate, parity or timing.
package javax.baja.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class SerialPorts
{
  private SerialPorts() {}

  /** The far end of the named port; the line is made on first use. */
  public static synchronized Line far(String portName)
  {
    return line(portName).farEnd;
  }

  /** Opens the station end of the named port for one owner at a time. */
  static synchronized BISerialPort open(String portName, String owner)
    throws PortDeniedException, PortNotFoundException
  {
    if (portName == null || portName.isEmpty() || "none".equalsIgnoreCase(portName))
      throw new PortNotFoundException(String.valueOf(portName));
    Pair p = line(portName);
    if (p.owner != null) throw new PortDeniedException(portName + " is already owned by " + p.owner);
    p.owner = owner;
    return p.stationEnd;
  }

  /** Closes the named port, waking any reader at either end. */
  public static synchronized void reset(String portName)
  {
    Pair p = lines.remove(portName);
    if (p != null) { p.toStation.close(); p.toFar.close(); }
  }

  private static Pair line(String portName)
  {
    Pair p = lines.get(portName);
    if (p == null || p.toStation.closed) { p = new Pair(portName); lines.put(portName, p); }
    return p;
  }

  /** One end of a line: what the other end wrote, and a stream to write to it. */
  public static class Line implements BISerialPort
  {
    Line(Pipe in, Pipe out, Runnable onClose) { this.in = in; this.out = out; this.onClose = onClose; }
    public InputStream getInputStream() { return in.input; }
    public OutputStream getOutputStream() { return out.output; }
    public void close() { onClose.run(); }
    public void enableReceiveTimeout(int timeout) { in.timeout = timeout; }
    private final Pipe in;
    private final Pipe out;
    private final Runnable onClose;
  }

  private static final class Pair
  {
    Pair(String name)
    {
      stationEnd = new Line(toStation, toFar, () -> {
        synchronized (SerialPorts.class) { owner = null; }
        toStation.close();
        toFar.close();
      });
      farEnd = new Line(toFar, toStation, () -> reset(name));
    }
    final Pipe toStation = new Pipe();
    final Pipe toFar = new Pipe();
    final Line stationEnd;
    final Line farEnd;
    String owner;
  }

  /** A byte queue: read() waits for data, and throws once the pipe is closed. */
  static final class Pipe
  {
    synchronized void write(int b) throws IOException
    {
      if (closed) throw new IOException("port closed");
      if (count == buf.length)
      {
        byte[] n = new byte[buf.length * 2];
        for (int i = 0; i < count; i++) n[i] = buf[(head + i) % buf.length];
        buf = n;
        head = 0;
      }
      buf[(head + count++) % buf.length] = (byte)b;
      notifyAll();
    }

    synchronized int read() throws IOException
    {
      while (count == 0)
      {
        if (closed) throw new IOException("port closed");
        try { wait(); }
        catch (InterruptedException e) { throw new IOException("interrupted", e); }
      }
      int b = buf[head] & 0xFF;
      head = (head + 1) % buf.length;
      count--;
      return b;
    }

    synchronized int available() { return count; }

    /** Waits for the first byte (at most the receive timeout, if one is set: then 0), then takes what is there. */
    synchronized int read(byte[] b, int off, int len) throws IOException
    {
      if (len == 0) return 0;
      long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
      while (count == 0)
      {
        if (closed) throw new IOException("port closed");
        long left = end == 0 ? 0 : end - System.currentTimeMillis();
        if (end != 0 && left <= 0) return 0;
        try { wait(left); }
        catch (InterruptedException e) { throw new IOException("interrupted", e); }
      }
      int n = Math.min(len, count);
      for (int i = 0; i < n; i++) { b[off + i] = buf[head]; head = (head + 1) % buf.length; }
      count -= n;
      return n;
    }

    synchronized void close() { closed = true; notifyAll(); }

    final InputStream input = new InputStream()
    {
      public int read() throws IOException { return Pipe.this.read(); }
      public int available() { return Pipe.this.available(); }
      public int read(byte[] b, int off, int len) throws IOException { return Pipe.this.read(b, off, len); }
    };
    final OutputStream output = new OutputStream()
    {
      public void write(int b) throws IOException { Pipe.this.write(b); }
    };

    private byte[] buf = new byte[256];
    private int head;
    private int count;
    volatile boolean closed;
    volatile int timeout;
  }

  private static final Map<String, Pair> lines = new HashMap<>();
}
