/*
 * Builds a spy directory page over a Niagara network. write renders an HTML table with one row per
 * device on the network, treated as a station. Each row links to relative sub-pages for the
 * station and its client, server, points client, virtuals and points server views. find resolves a
 * station name back to a SpyStation. The static helpers turn a station's point extension and
 * virtual gateway into the count strings shown in the table.
 */
package com.tridium.nd.spy;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.ServerWorker;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.driver.BDevice;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyStations
  extends SpyDir
{  
  public SpyStations(BNiagaraNetwork network) 
  { 
    this.network = network; 
  }

  public final BNiagaraNetwork network;

  public Spy find(String name)
  {     
    BNiagaraStation station = (BNiagaraStation)network.getStation(name);
    // An unknown name gives no spy page, because null is returned instead of a SpyStation.
    if (station == null) return null;
    return new SpyStation(station);
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true); 
    BDevice[] b = network.getDevices();
    out.w("<tr>"); 
    out.thTitle("Station"); 
    out.thTitle("Status");
    out.thTitle("Client");
    out.thTitle("Server");
    out.thTitle("Points Client");
    out.thTitle("Niagara Virtuals Client");
    out.thTitle("Points/Virtuals Server");
    out.thTitle("Health");
    out.w("</tr>"); 
    for(int i=0; i<b.length; ++i)
    {
      BNiagaraStation station = (BNiagaraStation)b[i]; 
      // The hrefs are relative, so for a station named "A" the client cell links to "A/client"
      // beneath this page.
      String base = station.getName();
      out.w("<tr>"); 
      out.td("<a href='" + base + "'>" + station.getName() + "</a>");      
      out.td(station.getStatus());
      out.td("<a href='" + base + "/client'>" + station.getClientConnection().getState() + "</a>");
      // When a station has no server connection, the cell shows the default value of the server
      // connection's state property, so getState is never called on null.
      if (station.getServerConnection() == null)
        out.td("<a href='" + base + "/server'>" + BFoxServerConnection.state.getDefaultValue() + "</a>");
      else
        out.td("<a href='" + base + "/server'>" + station.getServerConnection().getState() + "</a>");
      out.td("<a href='" + base + "/pointsClient'>" + toPointsClient(station.getPoints()) + "</a>");
      out.td("<a href='" + base + "/niagaraVirtuals'>" + toNiagaraVirtuals(station.getVirtual()) + "</a>");
      out.td("<a href='" + base + "/pointsServer'>" + toPointsServer(station.getPoints()) + "</a>");
      out.td(station.getHealth());
      out.w("</tr>"); 
    }
    out.endTable(); 
  }

  public static String toPointsClient(BNiagaraPointDeviceExt devicelet)
  {
    return "ProxyPoints: " + devicelet.getPoints().length;
  }

  public static String toNiagaraVirtuals(BNiagaraVirtualGateway gateway)
  {
    return "Niagara Virtual Components: " + gateway.getNiagaraVirtualComponents().length;
  }

  public static String toPointsServer(BNiagaraPointDeviceExt devicelet)
  {
    ServerWorker w = devicelet.serverWorker;
    // A null server worker is shown as "inactive"; otherwise the live subscription count appears,
    // e.g. 3 gives "Subscriptions: 3".
    String count = w != null ? "" + w.getSubscriptionCount() : "inactive";
    return "Subscriptions: " + count;
  }

}
