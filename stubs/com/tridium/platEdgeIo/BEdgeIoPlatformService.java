// Stand-in for the platform's local IO service (com.tridium.platEdgeIo): the IO hardware is a
// device, so this is a plain one a test can play. Frames the driver writes are queued for the test
// (takeWritten), frames the test feeds (deliver) are what read() returns; the description and
// IO-defaults files are byte arrays held in memory.
package com.tridium.platEdgeIo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEdgeIoPlatformService extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoPlatformService.class);

  /** Whether the external control runtime holds the IO; a test may set it. */
  public volatile boolean aceRunning;
  /** The platform's point description file; null when there is none (read fails). */
  public volatile byte[] pointDescriptionFile;
  private volatile byte[] ioDefaults;
  private volatile boolean initialized;
  private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
  private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

  public boolean isAceRunning() { return aceRunning; }

  public void driverInit() { initialized = true; }

  public boolean isDriverInitialized() { return initialized; }

  public void write(byte[] bytes, int len)
  {
    byte[] copy = new byte[len];
    System.arraycopy(bytes, 0, copy, 0, len);
    written.add(copy);
  }

  /** Blocks until a frame is delivered, copies it into buf and returns its length. */
  public int read(byte[] buf) throws InterruptedException
  {
    byte[] frame = incoming.take();
    int len = Math.min(frame.length, buf.length);
    System.arraycopy(frame, 0, buf, 0, len);
    return len;
  }

  /** Test side: a frame the IO hardware sends to the driver. */
  public void deliver(byte[] frame) { incoming.add(frame.clone()); }

  /** Test side: the next frame the driver wrote, or null after the timeout. */
  public byte[] takeWritten(long timeoutMillis) throws InterruptedException
  {
    return written.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  public byte[] pointDescriptionFileRead() throws java.io.IOException
  {
    if (pointDescriptionFile == null) throw new java.io.FileNotFoundException("point description file");
    return pointDescriptionFile;
  }

  public byte[] ioDefaultsFileRead() throws java.io.IOException
  {
    if (ioDefaults == null) throw new java.io.FileNotFoundException("ioDefaults.json");
    return ioDefaults;
  }

  public void ioDefaultsFileWrite(byte[] bytes) { ioDefaults = bytes.clone(); }
}
