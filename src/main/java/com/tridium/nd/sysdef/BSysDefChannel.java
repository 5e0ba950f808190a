/*
 * Both ends share one request and reply pattern: each calling method builds a request with
 * makeRequest, sends it with sendSync and passes the reply through check, which turns an "err"
 * entry into a SysDefException. On the other end, process answers each command and turns any
 * failure other than an unknown command into such an "err" entry. The network comes from the
 * connection's station proxy, or else from the station's network service. A provider session that
 * process opens is closed before process returns.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The "sysdef" fox channel: the system definition (which stations supervise which) between two
 * stations.
 *
 * From a station proxy: changeRole tells the remote station the role it now has towards this one
 * (it records the opposite role for this station); syncToSupervisor and syncToSubordinate send it
 * this station's record, which it persists with its provider. From a provider session: getStation,
 * getStations, getServiceTypes and closeSession read the remote station's system definition.
 * Station records travel as value documents ("st").
 */
public class BSysDefChannel
  extends BFoxChannel
{
  public BSysDefChannel() { super("sysdef"); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysDefChannel.class);

////////////////////////////////////////////////////////////////
// Station proxy side
////////////////////////////////////////////////////////////////

  /** Make the remote station the desired role of this one; the role manager's actual role follows. */
  public void changeRole(BStationRole role)
    throws Exception
  {
    FoxRequest req = makeRequest("changeRole");
    // The role travels as its ordinal; process compares it with the SUBORDINATE and SUPERVISOR
    // ordinals to map it back.
    req.add("role", role.getOrdinal());
    check(sendSync(req));
    // check has already thrown if the remote refused, so the local role changes only after the
    // remote has taken the new role.
    BNiagaraStation station = getStation();
    if (station != null) station.getSysDef().getRoleManager().setActualRole(role);
  }

  /** Send the local station's record to the remote subordinate. */
  public void syncToSubordinate(BSyncTask task)
    throws Exception
  {
    sync("syncToSubordinate", task);
  }

  /** Send the local station's record to the remote supervisor. */
  public void syncToSupervisor(BSyncTask task)
    throws Exception
  {
    sync("syncToSupervisor", task);
  }

  private void sync(String command, BSyncTask task)
    throws Exception
  {
    BNiagaraNetwork network = getNetwork();
    if (network == null) throw new SysDefException("No network");
    FoxRequest req = makeRequest(command);
    req.add("st", ValueDocEncoder.marshal(network.getLocalStation()));
    req.add("reciprocate", task.getRequestReciprocatedSync());
    // The receiver reads this flag with a default of false and purges its provider only after it
    // has persisted the record.
    req.add("purge", task.getSignalPurge());
    check(sendSync(req));
  }

////////////////////////////////////////////////////////////////
// Provider session side
////////////////////////////////////////////////////////////////

  public BProviderStation getStation(FoxProviderSession session, String stationName)
    throws Exception
  {
    FoxRequest req = makeRequest("getStation");
    req.add("name", stationName);
    FoxResponse resp = check(sendSync(req));
    // No "st" entry means the remote found no station by that name, or found one that is not a
    // BProviderStation; either way the caller gets null.
    String st = resp.getString("st", null);
    return st == null ? null : (BProviderStation)ValueDocDecoder.unmarshal(st);
  }

  public BINiagaraStation[] getStations(FoxProviderSession session, BINiagaraStation station, BStationRole role)
    throws Exception
  {
    FoxRequest req = makeRequest("getStations");
    req.add("name", station.getStationName());
    req.add("role", role.getOrdinal());
    // Each "st" entry holds one value document as a FoxString, in the order the receiving process
    // added them.
    FoxTuple[] list = check(sendSync(req)).list("st");
    BINiagaraStation[] result = new BINiagaraStation[list.length];
    for (int i = 0; i < list.length; ++i)
      result[i] = (BProviderStation)ValueDocDecoder.unmarshal(((FoxString)list[i]).value);
    return result;
  }

  public Array<BTypeSpec> getServiceTypes(FoxProviderSession session, BINiagaraStation station)
    throws Exception
  {
    BProviderStation s = getStation(session, station.getStationName());
    // An unknown station yields an empty array rather than null.
    return s == null ? new Array<>(BTypeSpec.class) : s.getServiceTypes();
  }

  public void closeSession(FoxProviderSession session)
  {
    // Only the local session is marked closed; nothing is sent to the remote.
    session.setClosed();
  }

////////////////////////////////////////////////////////////////
// Server side
////////////////////////////////////////////////////////////////

  @Override
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    BNiagaraNetwork network = getNetwork();
    if (network == null)
    {
      // With no network, every command gets this error, so the caller's check throws
      // SysDefException("No network").
      resp.add("err", "No network");
      return resp;
    }
    // The session is declared outside the try so that finally can close it, even when persist or a
    // lookup throws.
    ProviderSession session = null;
    try
    {
      switch (req.command)
      {
        case "changeRole":
        {
          BNiagaraStation caller = getStation();
          if (caller == null) throw new SysDefException("Unknown station");
          // the caller's view of this station, turned around
          int role = req.getInt("role");
          BStationRole mine = role == BStationRole.SUBORDINATE ? BStationRole.supervisor
                            : role == BStationRole.SUPERVISOR ? BStationRole.subordinate : BStationRole.peer;
          // Here both the actual and the desired role are set on the caller's proxy, while
          // changeRole on the calling side sets only the actual role.
          caller.getSysDef().getRoleManager().setActualRole(mine);
          caller.getSysDef().getRoleManager().setDesiredRole(mine);
          return resp;
        }
        case "syncToSubordinate":
        case "syncToSupervisor":
        {
          BProviderStation record = (BProviderStation)ValueDocDecoder.unmarshal(req.getString("st"));
          session = network.getSysDefProvider().createSession("sync", null);
          session.persist(record);
          // The purge runs only after the record has been persisted, and only when the sender's
          // task signalled it.
          if (req.getBoolean("purge", false)) network.getSysDefProvider().purge();
          return resp;
        }
        case "getStation":
        {
          session = network.getSysDefProvider().createSession("fox", null);
          BINiagaraStation s = session.getStation(req.getString("name"));
          // Stations that are not BProviderStation are left out, so the caller sees the same null
          // as for an unknown name.
          if (s instanceof BProviderStation) resp.add("st", ValueDocEncoder.marshal((BProviderStation)s));
          return resp;
        }
        case "getStations":
        {
          session = network.getSysDefProvider().createSession("fox", null);
          BINiagaraStation s = session.getStation(req.getString("name"));
          if (s != null)
          {
            // A SUBORDINATE ordinal lists subordinates, and any other ordinal lists supervisors;
            // each match is added as a repeated "st" entry, which the caller reads with
            // list("st").
            BINiagaraStation[] list = req.getInt("role") == BStationRole.SUBORDINATE ? session.getSubordinates(s) : session.getSupervisors(s);
            for (BINiagaraStation st : list)
              if (st instanceof BProviderStation) resp.add("st", ValueDocEncoder.marshal((BProviderStation)st));
          }
          return resp;
        }
        default:
          throw new InvalidCommandException(req.command);
      }
    }
    catch (InvalidCommandException e)
    {
      // An unknown command is rethrown rather than answered with "err", so the fox session layer
      // handles it.
      throw e;
    }
    catch (Exception e)
    {
      // The error text is e.toString(), so the SysDefException the caller throws carries both the
      // exception's class name and its message.
      resp.add("err", e.toString());
      return resp;
    }
    finally
    {
      if (session != null) session.close();
    }
  }

  private static FoxResponse check(FoxResponse resp)
  {
    // A reply without an "err" entry is passed through unchanged, so calls can be chained, as in
    // check(sendSync(req)).list(...).
    String err = resp.getString("err", null);
    if (err != null) throw new SysDefException(err);
    return resp;
  }

  /** The station proxy this connection is for; null when it is for none. */
  private BNiagaraStation getStation()
  {
    // Yields null both when there is no connection and when the connection's target is not a
    // BNiagaraStation.
    return getConnection() == null ? null : getConnection().getConnectionTarget(BNiagaraStation.class).orElse(null);
  }

  private BNiagaraNetwork getNetwork()
  {
    BNiagaraStation station = getStation();
    if (station != null) return station.getNiagaraNetwork();
    // A failed service lookup yields null, which sync and process report as "No network".
    try { return (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE); }
    catch (Exception e) { return null; }
  }
}
