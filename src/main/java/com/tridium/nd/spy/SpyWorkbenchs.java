/*
 * Lists the Fox server connections held by the FoxService as an HTML spy table, one row per
 * connection. find maps a connection name back to a SpyWorkbench page. Both methods resolve the
 * "service:fox:FoxService" ord against the network and read its server connections container.
 * getAppString formats the application name and version from each connection's remote hello
 * message.
 */
package com.tridium.nd.spy;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;

public class SpyWorkbenchs
  extends SpyDir
{  
  public SpyWorkbenchs(BNiagaraNetwork network) { this.network = network; }

  public final BNiagaraNetwork network;

  public Spy find(String name)
  {     
    BFoxService foxService = (BFoxService)BOrd.make("service:fox:FoxService").get(network);
    BFoxServerConnection conn = (BFoxServerConnection)foxService.getServerConnections().get(name);
    // A null lookup means there is no connection by that name, so no spy page is returned.
    if (conn == null) return null;
    return new SpyWorkbench(conn);
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true); 
    BFoxService foxService = (BFoxService)BOrd.make("service:fox:FoxService").get(network);
    BComponent[] connections = foxService.getServerConnections().getChildComponents();
    
    out.w("<tr>"); 
    out.thTitle("Name"); 
    out.thTitle("Address");
    out.thTitle("User");
    out.thTitle("Connect Time");
    out.thTitle("App");
    out.w("</tr>"); 
    for(int i=0; i<connections.length; ++i)
    {
      // Each child of the server connections container is cast to BFoxServerConnection to read its
      // login details.
      BFoxServerConnection c = (BFoxServerConnection)connections[i];
      out.w("<tr>"); 
      out.td("<a href='" + c.getName() + "'>" + c.getName() + "</a>");
      out.td(c.getLastLoginAddress());
      out.td(c.getLastLoginUsername());
      out.td(c.getLastConnectTime());
      out.td(getAppString(c));
      out.w("</tr>"); 
    }
    out.endTable(); 
  }

  static String getAppString(BFoxConnection c)
  {
    try
    {
      FoxMessage hello = c.session().getRemoteHello();
      // Missing hello fields fall back to "unknown", so a hello without a version renders as the
      // name followed by "unknown".
      String name = hello.getString("app.name", "unknown");
      String ver  = hello.getString("app.version", "unknown");
      return name + " " + ver;
    }
    catch(Exception e)
    {
      // Any exception while reading the session or hello shows "error" in that cell instead of
      // aborting the whole table.
      return "error";
    }
  }
}
