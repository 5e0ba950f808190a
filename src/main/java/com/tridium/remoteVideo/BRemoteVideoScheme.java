/*
 * Resolves "remoteVideo:station//path" ords by splitting the body at the first "//" into a station
 * name and a path. It finds that station in the Niagara network service, relative to the base
 * object. While it holds an interest on the station's fox client connection, it asks the station's
 * remote video channel for the source. The source it gets back records the station, so that later
 * actions and streams can be sent to it. Any failure along the way is raised as an
 * UnresolvedException.
 */
package com.tridium.remoteVideo;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The "remoteVideo" ord scheme: "remoteVideo:station//path" is the video source at the path (a
 * slot path, or a handle ord "h:...") of the named station of the station network, handed over
 * through the station's remote video channel as a BRemoteVideoSource.
 */
@NiagaraType
@NiagaraSingleton
public class BRemoteVideoScheme
  extends BOrdScheme
{
  public static final BRemoteVideoScheme INSTANCE = new BRemoteVideoScheme();

  private BRemoteVideoScheme() { super("remoteVideo"); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteVideoScheme.class);

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    String body = query.getBody();
    int sep = body.indexOf("//");
    // A result of -1 means there is no "//", and 0 means the station name is empty; both are
    // rejected. For example, "Site1//h:2a3" splits into station "Site1" and path "h:2a3".
    if (sep <= 0) throw new UnresolvedException("not station//path: " + body);
    String stationName = body.substring(0, sep);
    String path = body.substring(sep + 2);
    BNiagaraStation station;
    try
    {
      // Both a missing network service and a failed cast land in the catch below, which reports
      // them as a missing station.
      BNiagaraNetwork network = (BNiagaraNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(base.get());
      station = (BNiagaraStation)network.getStation(stationName);
    }
    catch (Exception e)
    {
      throw new UnresolvedException("No station " + stationName, e);
    }
    if (station == null) throw new UnresolvedException("No station " + stationName);
    BFoxClientConnection conn = station.getClientConnection();
    try
    {
      // The connection is engaged for the duration of the request, and the finally block always
      // releases the interest, whether the call succeeds or fails.
      conn.engageNoRetry(INTEREST);
      BRemoteVideoChannel channel = (BRemoteVideoChannel)conn.getChannels().get(BRemoteVideoChannel.CHANNEL_NAME, BRemoteVideoChannel.TYPE);
      BRemoteVideoSource source = channel.getVideoSource(path);
      // The station is set here, after decoding, because the source needs it to invoke camera
      // actions and to open streams.
      source.setStation(station);
      return new OrdTarget(base, source);
    }
    catch (Exception e)
    {
      throw new UnresolvedException("Cannot resolve remote video source " + path + " of " + stationName, e);
    }
    finally
    {
      conn.disengage(INTEREST);
    }
  }

  /**
   * A single interest object is shared by every resolve, so each engage is matched by the
   * disengage for the same object.
   */
  static final BFoxClientConnection.Interest INTEREST = new BFoxClientConnection.StringInterest("remoteVideo");
}
