/*
 * Shows one inbound Fox connection as a spy page: its last login details as properties, a link to
 * the child connection page registered in the constructor, and then the spy output of the station
 * broker channel's proxy broker.
 */
package com.tridium.nd.spy;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.broker.BBrokerChannel;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyWorkbench
  extends SpyDir
{  

  public SpyWorkbench(BFoxServerConnection conn) 
  { 
    this.conn = conn; 
    // Registering this child under the name connection is what lets the relative link written in
    // write resolve.
    add("connection", new SpyConnection("Workbench Connection", conn));
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startProps();
    out.trTitle("<a href='connection'>Connection</a>", 2);
    out.prop("address", conn.getLastLoginAddress());
    out.prop("user", conn.getLastLoginUsername());
    out.prop("connectTime", conn.getLastConnectTime());
    out.prop("app", SpyWorkbenchs.getAppString(conn));
    out.endProps();

    // If the connection has no channel named station, an error line replaces the broker output.
    BBrokerChannel broker = (BBrokerChannel)conn.getChannels().get("station");
    if (broker == null) out.w("ERROR: No station broker channel");
    else broker.getProxyBroker().spy(out);
  }

  public final BFoxServerConnection conn;

}
