// Stand-in for the framework's fox protocol (com.tridium.fox.session): the wire of one fox session,
// plain frames over a socket on this machine. Each side first sends its hello; then requests (with or
// without a response awaited), responses, and circuits (open, message, bytes, close) go both ways.
package com.tridium.fox.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import com.tridium.fox.message.FoxMessage;

public final class FoxWire
{
  /** The side that owns the wire: it answers requests and takes circuits the other side opens. */
  public interface Handler
  {
    FoxResponse request(FoxRequest req) throws Throwable;
    void circuitOpened(String channel, FoxCircuit circuit);
    void closed(Throwable cause);
  }

  /** Opens the session on the socket: sends the local hello, reads the remote one. */
  public FoxWire(Socket socket, FoxMessage localHello) throws IOException
  {
    this.socket = socket;
    socket.setTcpNoDelay(true);
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    synchronized (out) { FoxMessage.write(out, localHello); out.flush(); }
    FoxMessage.read(in, remoteHello);
  }

  public FoxMessage getRemoteHello() { return remoteHello; }

  public Socket getSocket() { return socket; }

  public boolean isOpen() { return open; }

  /** Starts reading frames; the handler gets the other side's requests and circuits. */
  public void start(Handler handler)
  {
    this.handler = handler;
    Thread t = new Thread(this::readLoop, "fox:wire:" + socket.getPort());
    t.setDaemon(true);
    t.start();
  }

  /** Sends the request to the channel of its name on the other side; waits for the response if sync. */
  public FoxResponse request(FoxRequest req, boolean sync) throws Exception
  {
    int id = ids.incrementAndGet();
    CompletableFuture<Object> f = null;
    if (sync) pending.put(id, f = new CompletableFuture<>());
    frame(REQ, id, o -> {
      o.writeBoolean(sync);
      FoxMessage.text(o, req.channel);
      FoxMessage.text(o, req.command);
      FoxMessage.write(o, req);
    });
    if (!sync) return null;
    Object r;
    try { r = f.get(TIMEOUT, TimeUnit.SECONDS); }
    catch (TimeoutException e) { throw new IOException("fox request timed out: " + req.channel + "." + req.command); }
    finally { pending.remove(id); }
    if (r instanceof Exception) throw (Exception)r;
    if (r instanceof FoxMessage)
    {
      FoxResponse resp = new FoxResponse(req);
      resp.addAll((FoxMessage)r);
      return resp;
    }
    throw new IOException("fox session closed");
  }

  /** Opens a circuit to the channel of the name on the other side. */
  public FoxCircuit openCircuit(String channel, String command) throws IOException
  {
    int id = ids.incrementAndGet();
    FoxCircuit c = circuit(id, command);
    frame(OPEN, id, o -> { FoxMessage.text(o, channel); FoxMessage.text(o, command); });
    return c;
  }

  /** Closes the socket; both sides are told. */
  public void close() { close(null); }

  private void close(Throwable cause)
  {
    if (!open) return;
    open = false;
    try { socket.close(); } catch (IOException e) {}
    for (CompletableFuture<Object> f : pending.values()) f.complete(null);
    for (FoxCircuit c : circuits.values()) c.peerClosed();
    if (handler != null) handler.closed(cause);
  }

  /**
   * A circuit end kept under its key: the id for one this side opened, the negated id for one the
   * other side opened; its frames carry the negated key, which is the other side's key for it.
   */
  private FoxCircuit circuit(int key, String command)
  {
    int id = -key;
    FoxCircuit c = new FoxCircuit(command, new FoxCircuit.Sink()
    {
      public void message(FoxMessage msg) throws IOException { frame(MSG, id, o -> FoxMessage.write(o, msg)); }
      public void bytes(byte[] data) throws IOException { frame(BYTES, id, o -> { o.writeInt(data.length); o.write(data); }); }
      public void close()
      {
        circuits.remove(key);
        try { frame(CLOSE, id, o -> {}); } catch (IOException e) {}
      }
    });
    circuits.put(key, c);
    return c;
  }

  private interface Body { void write(DataOutputStream o) throws IOException; }

  private void frame(int kind, int id, Body body) throws IOException
  {
    if (!open) throw new IOException("fox session closed");
    synchronized (out)
    {
      out.writeByte(kind);
      out.writeInt(id);
      body.write(out);
      out.flush();
    }
  }

  private void readLoop()
  {
    Throwable cause = null;
    try
    {
      while (open)
      {
        int kind = in.readByte();
        int id = in.readInt();
        switch (kind)
        {
          case REQ:
          {
            boolean sync = in.readBoolean();
            FoxRequest req = new FoxRequest(FoxMessage.text(in).intern(), FoxMessage.text(in).intern());
            FoxMessage.read(in, req);
            run(() -> answer(id, sync, req));
            break;
          }
          case RSP:
          {
            boolean ok = in.readBoolean();
            Object r;
            if (ok) { FoxMessage m = new FoxMessage(); FoxMessage.read(in, m); r = m; }
            else r = error(FoxMessage.text(in), FoxMessage.text(in));
            CompletableFuture<Object> f = pending.get(id);
            if (f != null) f.complete(r);
            break;
          }
          case OPEN:
          {
            String channel = FoxMessage.text(in), command = FoxMessage.text(in).intern();
            FoxCircuit c = circuit(-id, command);
            run(() -> handler.circuitOpened(channel, c));
            break;
          }
          case MSG:
          {
            FoxMessage m = new FoxMessage();
            FoxMessage.read(in, m);
            FoxCircuit c = circuits.get(id);
            if (c != null) c.deliver(m);
            break;
          }
          case BYTES:
          {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            FoxCircuit c = circuits.get(id);
            if (c != null) c.deliverBytes(b);
            break;
          }
          case CLOSE:
          {
            FoxCircuit c = circuits.remove(id);
            if (c != null) c.peerClosed();
            break;
          }
          default: throw new IOException("bad fox frame " + kind);
        }
      }
    }
    catch (Throwable e) { cause = e; }
    close(cause);
  }

  private void answer(int id, boolean sync, FoxRequest req)
  {
    try
    {
      FoxResponse resp = handler.request(req);
      if (!sync) return;
      frame(RSP, id, o -> { o.writeBoolean(true); FoxMessage.write(o, resp != null ? resp : new FoxMessage()); });
    }
    catch (Throwable e)
    {
      if (!sync) { java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.FINE, req.channel + "." + req.command, e); return; }
      try { frame(RSP, id, o -> { o.writeBoolean(false); FoxMessage.text(o, e.getClass().getName()); FoxMessage.text(o, String.valueOf(e.getMessage())); }); }
      catch (IOException x) {}
    }
  }

  /** The other side's failure, as an exception of its class where that class takes a message. */
  private static Exception error(String cls, String msg)
  {
    Exception e = Fox.ExceptionTranslator.make(cls, msg);
    return e != null ? e : new IOException(cls + ": " + msg);
  }

  private static void run(Runnable r)
  {
    Thread t = new Thread(r, "fox:dispatch");
    t.setDaemon(true);
    t.start();
  }

  /** Seconds a request waits for its response. */
  static final long TIMEOUT = Long.getLong("fox.requestTimeout", 60);

  private static final int REQ = 1, RSP = 2, OPEN = 3, MSG = 4, BYTES = 5, CLOSE = 6;

  private final Socket socket;
  private final DataOutputStream out;
  private final DataInputStream in;
  private final FoxMessage remoteHello = new FoxMessage();
  private volatile Handler handler;
  private volatile boolean open = true;
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<Integer, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
  private final Map<Integer, FoxCircuit> circuits = new ConcurrentHashMap<>();
}
