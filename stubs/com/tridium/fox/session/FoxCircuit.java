// Stand-in for the framework's fox protocol (com.tridium.fox.session): a circuit, a stream of
// messages (and of bytes) both ways between a channel and its peer. make() gives two joined ends in
// this process; FoxWire makes ends whose other side is a station over a localhost socket.
package com.tridium.fox.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.tridium.fox.message.FoxMessage;

public class FoxCircuit
{
  /** Where an end's writes go: the other end's delivery, in this process or over the wire. */
  interface Sink
  {
    void message(FoxMessage msg) throws IOException;
    void bytes(byte[] data) throws IOException;
    void close();
  }

  /** Two joined ends of a new circuit for the command: what one writes the other reads. */
  public static FoxCircuit[] make(String command)
  {
    FoxCircuit[] ends = new FoxCircuit[2];
    for (int i = 0; i < 2; i++)
    {
      int other = 1 - i;
      ends[i] = new FoxCircuit(command, new Sink()
      {
        public void message(FoxMessage msg) { ends[other].deliver(msg); }
        public void bytes(byte[] data) { ends[other].deliverBytes(data); }
        public void close() { ends[other].peerClosed(); }
      });
    }
    return ends;
  }

  FoxCircuit(String command, Sink sink)
  {
    this.command = command.intern();   // commands are compared by identity
    this.sink = sink;
  }

  /** The session the circuit runs on (the stand-in has no sign-in: its user is null). */
  public FoxSession session()
  {
    return session != null ? session : new FoxSession()
    {
      public Object conn() { return null; }
      public String getRemoteHost() { return "localhost"; }
    };
  }
  FoxSession session;

  public void writeMessage(FoxMessage msg) throws IOException
  {
    if (!isOpen() || peerClosed) throw new IOException("circuit closed");
    sink.message(msg);
  }

  /** The next message from the other end; waits up to a minute for it. */
  public FoxMessage readMessage() throws IOException
  {
    try
    {
      FoxMessage m = in.poll(60, TimeUnit.SECONDS);
      if (m == null) throw new IOException(peerClosed ? "circuit closed" : "circuit timed out");
      if (m == CLOSED) { in.add(CLOSED); throw new IOException("circuit closed"); }
      return m;
    }
    catch (InterruptedException e) { throw new IOException(e); }
  }

  /** The circuit as a byte stream to the other end; flush() sends what was written. */
  public OutputStream getOutputStream() { return output; }

  /** The bytes the other end wrote to its output stream. */
  public InputStream getInputStream() { return input; }

  public void flush() throws IOException { output.flush(); }

  public boolean isOpen() { return open; }

  public void close()
  {
    if (!open) return;
    try { output.flush(); } catch (IOException e) {}
    open = false;
    sink.close();
  }

  void deliver(FoxMessage msg) { in.add(msg); }

  void deliverBytes(byte[] data) { bytes.add(data); }

  void peerClosed()
  {
    peerClosed = true;
    in.add(CLOSED);
    bytes.add(new byte[0]);
  }

  public final String command;
  private final Sink sink;
  private final BlockingQueue<FoxMessage> in = new LinkedBlockingQueue<>();
  private final BlockingQueue<byte[]> bytes = new LinkedBlockingQueue<>();
  private volatile boolean open = true, peerClosed;
  private static final FoxMessage CLOSED = new FoxMessage("closed");

  private final OutputStream output = new OutputStream()
  {
    public void write(int b) { buf.write(b); }
    public void write(byte[] b, int off, int len) { buf.write(b, off, len); }
    public synchronized void flush() throws IOException
    {
      if (buf.size() == 0) return;
      byte[] data = buf.toByteArray();
      buf.reset();
      sink.bytes(data);
    }
    /** Closing the stream closes the circuit (as a socket's output stream closes the socket). */
    public void close() throws IOException { flush(); FoxCircuit.this.close(); }
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  };

  private final InputStream input = new InputStream()
  {
    public int read() throws IOException
    {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      if (len == 0) return 0;
      while (current == null || pos >= current.length)
      {
        if (eof) return -1;
        try { current = bytes.poll(60, TimeUnit.SECONDS); }
        catch (InterruptedException e) { throw new IOException(e); }
        if (current == null) throw new IOException("circuit timed out");
        pos = 0;
        if (current.length == 0 && peerClosed) { eof = true; return -1; }
      }
      int n = Math.min(len, current.length - pos);
      System.arraycopy(current, pos, b, off, n);
      pos += n;
      return n;
    }

    private byte[] current;
    private int pos;
    private boolean eof;
  };

  /**
   * Sends a message already in its wire form (MessageWriter) without waiting; the callbacks are
   * told once it is sent.
   */
  public void write(byte[] msg, int off, int len, FoxAsyncCallbacks callbacks) throws IOException
  {
    FoxMessage m = new FoxMessage();
    FoxMessage.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(msg, off, len)), m);
    writeMessage(m);
    if (callbacks != null) callbacks.asyncMessageSent(session(), m);
  }
}
