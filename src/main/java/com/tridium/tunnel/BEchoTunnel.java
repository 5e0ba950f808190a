package com.tridium.tunnel;

import com.tridium.driver.util.DrByteArrayUtil;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEchoTunnel provides the most primitive of tunnel capabilities.
 * It simply receives what is sent (i.e. echo). All custom tunnels
 * must subclass BTunnel. Refer to that class for more detailed
 * information.
 *
 */
public class BEchoTunnel extends BTunnel
  implements TunnelConst
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEchoTunnel.class);

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  @Override
  public String getIdentifier()
  {
    return getName();
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  @Override
  public void service(BTunnelConnection cx) throws IOException
  {
    // The buffer is reused for every read, so only the first n bytes of it are valid on each pass.
    byte[] b = new byte[2048];

    // The loop ends when the connection drops or a read returns zero or less; a zero-byte read
    // counts as the end of the session.
    for (int n = cx.read(b, 0, 2048);
         cx.isConnected() && n > 0;
         n = cx.read(b, 0, 2048))
    {
      // Echo received bytes back to client
      cx.write(b, 0, n);
      // This prints only the n bytes just echoed, not the whole 2048-byte buffer.
      System.out.println(DrByteArrayUtil.toString(b, n));
    }

    System.out.println("done");
  }

  /**
  * This callback will be invoked when a specified tunnel reports that
  * its session has ended.
  * <p>
  * WARNING: this method will likely occur on a different thread than
  * this custom tunnel was started on. Therefore, any synchronization
  * applied should be identical to the synchronization used on whatever
  * thread is used by the given tunnel.
  * @param cx the given tunnel connection
  */
  @Override
  public void sessionClosed(BTunnelConnection cx)
  {
    System.out.println(this.toString() + " session closed");
  }

////////////////////////////////////////////////////////////////
// Concurrent Connection Support
////////////////////////////////////////////////////////////////

  /**
  * This implementation supports concurrent connections, meaning multiple
  * tunnel clients can be connected at the same time. If a custom tunnel
  * with shared resources does not want to support concurrent connections,
  * then this method should be overridden to return false.
  */
  @Override
  public boolean supportsConcurrentConnections()
  {
    // This tunnel keeps no shared state beyond a per-call buffer, so several clients can be echoed
    // at once.
    return true;
  }
}
