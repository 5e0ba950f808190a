package com.tridium.tunnel;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Test tunnel that checks a fixed echo: ten 2-byte frames out, ten 2-byte reads back.
 */
public class BTestTunnel extends BTunnel implements TunnelConst{
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestTunnel.class);
  

  @Override
  public String getIdentifier()
  {
    return getName();
  }

  @Override
  public void service(BTunnelConnection cx)
    throws IOException
    {
    byte[] buf = new byte[2];
    // Each round sends i and i+1, for example 3 and 4, and expects the same two bytes back; a
    // mismatch is only printed.
    for(int i=0; i<10; ++i) {
      buf[0] = (byte)i; buf[1] = (byte)(i+1);
      cx.write(buf, 0, 2);
      // The read result is not checked; buf is cleared first, so a short or -1 read leaves zeros
      // that never match an expected pair.
      buf[0] = 0; buf[1] = 0;
      cx.read(buf, 0, 2);
      if (buf[0] != i || buf[1] != i+1) System.out.println("Failed");
    }
    cx.disconnect();
    System.out.println("done");
  }

  @Override
  public void sessionClosed(BTunnelConnection cx)
  {
    System.out.println(toString() + " session closed");
  }

  @Override
  public boolean supportsConcurrentConnections()
  {
    return true;
  }

}
