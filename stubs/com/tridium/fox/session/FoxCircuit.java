// Stand-in for the framework's fox protocol (com.tridium.fox.session): a circuit, a stream of
// messages both ways between a channel and its peer; make() gives the two joined ends.
package com.tridium.fox.session;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.tridium.fox.message.FoxMessage;

public class FoxCircuit
{
  /** Two joined ends of a new circuit for the command: what one writes the other reads. */
  public static FoxCircuit[] make(String command)
  {
    BlockingQueue<FoxMessage> ab = new LinkedBlockingQueue<>();
    BlockingQueue<FoxMessage> ba = new LinkedBlockingQueue<>();
    FoxCircuit a = new FoxCircuit(command, ba, ab);
    FoxCircuit b = new FoxCircuit(command, ab, ba);
    a.peer = b;
    b.peer = a;
    return new FoxCircuit[] { a, b };
  }

  private FoxCircuit(String command, BlockingQueue<FoxMessage> in, BlockingQueue<FoxMessage> out)
  {
    this.command = command;
    this.in = in;
    this.out = out;
  }

  public void writeMessage(FoxMessage msg) throws IOException
  {
    if (!isOpen() || !peer.isOpen()) throw new IOException("circuit closed");
    out.add(msg);
  }

  /** The next message from the other end; waits up to a minute for it. */
  public FoxMessage readMessage() throws IOException
  {
    try
    {
      FoxMessage m = in.poll(60, TimeUnit.SECONDS);
      if (m == null) throw new IOException("circuit timed out");
      return m;
    }
    catch (InterruptedException e) { throw new IOException(e); }
  }

  public boolean isOpen() { return open; }
  public void close() { open = false; }

  public final String command;
  private final BlockingQueue<FoxMessage> in;
  private final BlockingQueue<FoxMessage> out;
  private FoxCircuit peer;
  private volatile boolean open = true;
}
