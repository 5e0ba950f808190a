// Stand-in for the basic driver framework's comm receiver (com.tridium.basicdriver.comm): the
// driver's receive() reads one frame off the input stream; this loop runs it on the comm's thread
// and hands each frame to the comm.
package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import java.io.InputStream;

public abstract class CommReceiver
  implements Runnable
{
  /** Reads one whole frame, waiting on the input stream as long as needed. */
  protected abstract ReceivedMessage receive() throws Exception;

  /** Called before a request goes out, so the receiver may get ready for its answer. */
  public void initReceiveState(Message msg) {}

  public InputStream getInputStream() { return comm.getInputStream(); }

  void setComm(Comm comm) { this.comm = comm; }

  public void run()
  {
    while (comm.isCommStarted())
    {
      ReceivedMessage m;
      try { m = receive(); }
      catch (Exception e)
      {
        if (!comm.isCommStarted()) return;
        comm.getNetwork().getLogger().fine("receive: " + e);
        try { Thread.sleep(100); } catch (InterruptedException ie) { return; }
        continue;
      }
      if (m != null) comm.received(m);
    }
  }

  private Comm comm;
}
