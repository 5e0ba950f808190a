/*
 * Answers system-definition queries for a Niagara network by forwarding them over the "sysdef"
 * channel of the network's Fox client connection. The session id starts at SESSION_INIT, takes the
 * id given once to setOpen, and becomes SESSION_CLOSED on setClosed or when an unopened session is
 * closed. Station lookups, service types and role lists come from the channel, while read, insert,
 * update and delete are unsupported.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.util.BTypeSpec;

public class FoxProviderSession extends ProviderSession
{
  /**
   * Marks a session not yet given an id; checkClosed and isOpen both treat it as open.
   */
  public static final int SESSION_INIT   = -1;

  private static final int SESSION_CLOSED = -2;

  /**
   * The network's slots are loaded before asking it for the local station, and that station's
   * slots are loaded so getLocalStation can read its name.
   */
  public FoxProviderSession(BNiagaraNetwork network, BSysDefProvider p, Context cx)
  {
    super(p, cx);

    this.network = network;

    network.loadSlots();
    local = network.getLocalStation();
    local.loadSlots();

    sessionId = SESSION_INIT;
  }

  /**
   * Looked up on every call, so it follows the network's current Fox session.
   */
  protected BSysDefChannel getChannel() {
    BFoxSession fox = (BFoxSession)(Object)network.getSession();
    BFoxClientConnection conn = fox.getConnection();
    return (BSysDefChannel) conn.getChannels().get("sysdef", BSysDefChannel.TYPE);
  }

  /////////////////////////////////////////////////////////////////
  // SysDef Session
  /////////////////////////////////////////////////////////////////

  public int getSessionId() {
    return sessionId;
  }

  /**
   * An id is accepted only while still at SESSION_INIT, so a second call, or a call after closing,
   * throws SysDefException.
   */
  public void setOpen(int sessionId)
  {
    checkClosed();
    if(this.sessionId!=SESSION_INIT)
      throw new SysDefException("Session id changed from "+this.sessionId+" to "+sessionId);
    this.sessionId = sessionId;
  }

  public void setClosed()
  { 
    this.sessionId = SESSION_CLOSED;
  }

  @Override
  public BINiagaraStation getLocalStation()
  {
    // Asks the channel for the station under the local name instead of returning the locally
    // loaded copy.
    return getStation(local.getStationName());
  }

  @Override
  public BProviderStation doGetStation(String stationName)
  {
    checkClosed();
    try
    {
      // Other exceptions are wrapped so callers see one exception type; each channel call below
      // does the same.
      return getChannel().getStation(this, stationName);
    }
    catch(SysDefException sde) { throw sde; }
    catch(Exception x) { throw new SysDefException("Operation failed.", x); }
  }

  /**
   * Throw a SysDefException if this session is closed.
   */
  @Override
  protected void checkClosed()
    throws SysDefException
  {
    if(sessionId == SESSION_CLOSED)
      throw new SysDefException("SysDefSession has been closed.");
  }

  @Override
  public boolean isOpen()
  {
    return sessionId != SESSION_CLOSED;
  }

  /**
   * Close this session.
   */
  @Override
  public void doClose()
  {
    // An unopened session has no remote side, so it is only marked closed, and the isOpen check
    // then returns without contacting the channel.
    if(sessionId == SESSION_INIT)
      sessionId = SESSION_CLOSED;

    if(!isOpen())
      return;

    try { getChannel().closeSession(this); }
    catch(SysDefException sde) { throw sde; }
    catch(Exception x) { throw new SysDefException("Operation failed.", x); }
  }

  /**
   * Get the module type specs of all the service
   * implementations available on the specified
   * station.
   */
  @Override
  public Array<BTypeSpec> getServices(BINiagaraStation station)

  {
    checkClosed();
    try { return getChannel().getServiceTypes(this, station); }
    catch(SysDefException sde) { throw sde; }
    catch(Exception x) { throw new SysDefException("Operation failed.", x); }
  }

  /**
   * Get the station's subordinates.
   */
  @Override
  public BINiagaraStation[] getSubordinates(BINiagaraStation station)
  {
    // Unlike the base class, the channel returns full stations, so names are not resolved one by
    // one.
    return getStations(station, BStationRole.subordinate);
  }

  /**
   * Get this station's suervisors.
   */
  @Override
  public BINiagaraStation[] getSupervisors(BINiagaraStation station)
  {
    return getStations(station, BStationRole.supervisor);
  }

  /**
   * Get stations.
   */
  private BINiagaraStation[] getStations(BINiagaraStation station, BStationRole role)

  {
    checkClosed();
    try { return getChannel().getStations(this, station, role); }
    catch(SysDefException sde) { throw sde; }
    catch(Exception x) { throw new SysDefException("Operation failed.", x); }
  }

  @Override
  public String[] doGetRoleRefs(BINiagaraStation station, BStationRole role)
  {
    BINiagaraStation[] stations = null;
    // Role names are read back from the stations the matching getter returns; any other role
    // yields an empty array.
    switch(role.getOrdinal())
    {
      case 1 : stations = getSubordinates(station); break; // subordinate
      case 2 : stations = getSupervisors(station); break; // supervisor
      default: return new String[0];
    }

    String[] names = new String[stations.length];
    for(int i=0; i<stations.length; ++i)
      names[i] = stations[i].getStationName();

    return names;
  }

  @Override
  public BProviderStation doRead(String stationName)
  {
    // read still runs checkClosed first, then fails here.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected void doInsert(BProviderStation station)
    throws SysDefException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean commit)
    throws SysDefException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected boolean doDelete(String stationName)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Only setOpen, setClosed and doClose change it.
   */
  private int sessionId = SESSION_INIT;
  BNiagaraNetwork network;
  private BProviderStation local;
}
