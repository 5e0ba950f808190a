/*
 * Builds one station's spy page and its subpages. The constructor registers five child spies,
 * covering the client and server connections, client points, Niagara virtuals and server points,
 * under names that write then uses as relative link targets in its section titles. write prints
 * the station's path, handle, time and health, a summary of each connection, and point and virtual
 * counts taken from static helpers in SpyStations.
 */
package com.tridium.nd.spy;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;

public class SpyStation
  extends SpyDir
{

  /**
   * Constructor.
   */
  public SpyStation(BNiagaraStation station)
  {
    this.station = station;
    String name = station.getName();
    add("client", new SpyConnection(name+" Client Connection", station.getClientConnection()));
    add("server", new SpyConnection(name+" Server Connection", station.getServerConnection()));
    // Both points spies wrap the same extension; one shows its control points, the other the
    // server worker's entries.
    add("pointsClient", new SpyPointsClient(station.getPoints()));
    add("niagaraVirtuals", new SpyNiagaraVirtualsClient(station.getVirtual()));
    add("pointsServer", new SpyPointsServer(station.getPoints()));
  }

  public void write(SpyWriter out) throws IOException
  {
    // Left empty so that each title link is relative and resolves to the child registered under
    // that name in the constructor.
    String base = "";
    out.startProps();
    out.trTitle("Station " + station.getName(), 2);
    out.prop("path", station.toPathString());
    out.prop("handle", station.getHandle());
    out.prop("currentTime", Clock.time());
    out.prop("health", station.getHealth());
    out.prop("health.lastOkTime", station.getHealth().getLastOkTime());
    out.prop("health.lastFailTime", station.getHealth().getLastFailTime());
    out.prop("health.lastFailCause", station.getHealth().getLastFailCause());

    out.trTitle("<a href='"+base+"client'>Client Connection</a>", 2);
    BFoxClientConnection client = station.getClientConnection();
    writeCommonConn(out, client);
    // Unlike the server section, the client section also shows the credentials' user name, failure
    // and next attempt times, and the interest count.
    out.prop("username", client.getCredentials().getUsername());
    out.prop("connect", client.getLastConnectTime());
    out.prop("disconnect", client.getLastDisconnectTime() + ": " + client.getLastDisconnectCause());
    out.prop("failure", client.getLastFailureTime() + ": " + client.getLastFailureCause());
    out.prop("nextAttempt", client.getNextAttemptTime());
    out.prop("interests", client.getInterests().length);

    out.trTitle("<a href='"+base+"server'>Server Connection</a>", 2);
    BFoxServerConnection server = station.getServerConnection();
    writeCommonConn(out, server);
    out.prop("connect", server.getLastConnectTime());
    out.prop("lastLogin", server.getLastLoginTime() + ": " + server.getLastLoginUsername() + " from " + server.getLastLoginAddress());
    out.prop("disconnect", server.getLastDisconnectTime() + ": " + server.getLastDisconnectCause());

    out.trTitle("<a href='"+base+"pointsClient'>Client Points</a>", 2);
    BNiagaraPointDeviceExt points = station.getPoints();
    out.prop("count", SpyStations.toPointsClient(points));
    
    out.trTitle("<a href='"+base+"niagaraVirtuals'>Client Niagara Virtuals</a>", 2);
    BNiagaraVirtualGateway gateway = station.getVirtual();
    out.prop("count", SpyStations.toNiagaraVirtuals(gateway));

    out.trTitle("<a href='"+base+"pointsServer'>Server Points/Virtuals</a>", 2);
    out.prop("count", SpyStations.toPointsServer(points));

    out.endProps();
  }

  private void writeCommonConn(SpyWriter out, BFoxConnection conn)
  {
    out.prop("state", conn.getState());

    FoxSession session = conn.session();
    // With no session only "null" is shown; otherwise the session id is followed by the remote
    // side's app name and version from its hello, each shown as "unknown" when absent.
    if (session == null) out.prop("session", "null");
    else
    {
      String id  = session.getId();
      String appName  = session.getRemoteHello().getString("app.name",    "unknown");
      String appVersion  = session.getRemoteHello().getString("app.version", "unknown");
      out.prop("session", "id=" + id + " (" + appName + "  " + appVersion + ")");
    }  
  }

  public final BNiagaraStation station;

}
