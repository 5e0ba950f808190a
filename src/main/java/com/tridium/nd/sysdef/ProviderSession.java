package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;

import java.util.Comparator;

import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.BICredentials;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * Abstract SysDefSession base class defines many convenience methods for reading
 * and updating a SysDefProvider system defintion.
 *
 */
public abstract class ProviderSession
  implements SysDefSession
{
  /**
   * Construct a initialized session.
   */
  public ProviderSession(BSysDefProvider provider) { this(provider, null); }
  public ProviderSession(BSysDefProvider provider, Context base)
  {
    this.base     = base;
    this.provider = provider;
    this.creation = BAbsTime.now();
  }

  /**
   * The session name comes from the base context's "sessionName_" facet, defaulting to
   * "<anonymous>".
   */
  public final String getSessionName() { return getFacets().gets("sessionName_", "<anonymous>"); }
  public final BAbsTime getCreation() { return creation; }

  ////////////////////////////////////////////////////////////////
  // SysDefSession API
  ////////////////////////////////////////////////////////////////

  /**
   * Throw a SysDefException if this session is closed.
   */
  protected void checkClosed()
    throws SysDefException
  {
    if(!isOpen())
      throw new SysDefException("SysDefSession is closed.");
  }
  /**
   * Given an array of (possibly resolved/fully qualified) station
   * names, resolve them to full station instances, skipping
   * names that do not resolve.
   */
  private BINiagaraStation[] resolveStations(String[] stationNames)
  {
    // Names that do not resolve are skipped, so the result may be shorter than the input.
    Array<BINiagaraStation> batch = new Array<BINiagaraStation>(BINiagaraStation.class);
    for(int i=0; i<stationNames.length; ++i)
    {
      BINiagaraStation s = getStation(stationNames[i]);
      if(s!=null)
        batch.add(s);
    }
    return batch.trim();
  }

  /**
   * Close this session.
   */
  public final void close()
  {
    // The provider is told first, so it stops tracking the session even if doClose throws.
    provider.sessionClosed(this);
    doClose();
  }

  public abstract void doClose();

  public BINiagaraStation getLocalStation()
  {

    return getStation(Sys.getStation().getStationName());
  }

  /**
   * Get the station db instance using its
   * (possibly resolved/fully qualified) name
   */
  public final BINiagaraStation getStation(String stationName)
  {
    checkClosed();
    return doGetStation(stationName);
  }

  public abstract BProviderStation doGetStation(String stationName);

  /**
   * Get the station's subordinates.
   */
  public BINiagaraStation[] getSubordinates(BINiagaraStation station)
  {
    checkClosed();
    return resolveStations(getRoleRefs(station, BStationRole.subordinate));
  }

  /**
   * Get this station's suervisors.
   */
  public BINiagaraStation[] getSupervisors(BINiagaraStation station)
  {
    checkClosed();
    return resolveStations(getRoleRefs(station, BStationRole.supervisor));
  }

  public BFoxSession getFoxSession(BINiagaraStation ns)
  {
    BProviderStation station = (BProviderStation)ns;
    // An unknown host name is mapped to the local host when it equals the local address, otherwise
    // the station's own IP host is used.
    BHost host = BHost.getHost(station.getIpHost().getHostname());
    if (host == null)
    {
      if ( Sys.getLocalHost(null).getHostAddress().equals(station.getIpHost().getHostname()))
        host = BLocalHost.INSTANCE;
      else
        host = station.getIpHost();
    }
    int port = station.getFoxPort();
    boolean useFoxs = false;
    // A positive FOXS port takes precedence over the plain fox port and switches the session to
    // the secure form.
    if (station.getFoxsPort() > 0)
    {
      port = station.getFoxsPort();
      useFoxs = true;
    }
    BFoxSession result = null;
    result = BFoxSession.make(null, host, port, useFoxs);
    // Credentials missing on a new session are copied from the network's station entry; lookup
    // failures are only printed and the session is returned without them.
    if(result.getCredentials() == null)
    {
      // we need to set the credentials
      try
      {
        
        BNiagaraStation nStation = (BNiagaraStation)provider.getNiagaraNetwork().getNiagaraStation(station.getStationName());
        BICredentials credentials = nStation.getClientConnection().getCredentials();
        result.setCredentials(credentials);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Get the array of names used to route "through" a foreign local
   * in order to reach a station.  The startStation specifies the
   * station from which the station route is originated; if this
   * is null, use the local station.
   *
   * The array of routes is ordered by size.
   */
  public String[][] getRoutes(String startStation, String targetStation)
  {
    // A null start means the local station; an unknown start or target gives an empty result
    // rather than an exception.
    if(startStation == null)
    {
      BINiagaraStation local = getLocalStation();
      if(local==null)
        return new String[0][0];
      startStation = local.getStationName();
    }
    else
    {
      BINiagaraStation station = getStation(startStation);
      if(station==null)
        return new String[0][0];
    }

    BINiagaraStation target = null;
    if((target=getStation(targetStation))==null)
      return new String[0][0];

    Array<String[]> solutions = new Array<String[]>(String[].class);
    Array<String> path = new Array<String>(String.class);
    path.push(targetStation);
    // The search walks supervisor links upward from the target until it reaches the start, so each
    // route runs from start to target once reversed.
    getRoutes(path, solutions, getRoleRefs(target, BStationRole.supervisor), startStation);
    String[][] result = solutions.trim();

    //now sort the array
    SortUtil.sort(result, result, new Comparator<String[]>() {
      @Override public int compare(String[] o1, String[] o2)
      {
        int s1 = o1.length;
        int s2 = o2.length;
        // Routes are ordered shortest first; the lengths are small array sizes, so the subtraction
        // cannot overflow.
        return s1-s2;
      }
    });
    return result;
  }

  /**
   * Recursively remembers the path we have followed thus far.
   * When we detect the start station, we record the path we have followed.
   */
  private void getRoutes(Array<String> path, Array<String[]> solutions, String[] supervisors, String start)
  {
    for(int i=0; i<supervisors.length; ++i)
    {
      // The path is shared across recursion; every push is matched by the pop below, so siblings
      // see the same prefix.
      if(path.contains(supervisors[i]))
        continue;
      path.push(supervisors[i]);
      if(supervisors[i].equals(start))
      {
        //reverse the path (makes it read easier)
        //and trim the array
        solutions.add(path.reverse().trim());
      }
      else
      {
        // A temporary station built from the name is used only to ask for its supervisors; a
        // supervisor already on the path is skipped, so cycles end.
        BProviderStation supervisor = new BProviderStation(supervisors[i]);
        getRoutes(path, solutions, getRoleRefs(supervisor, BStationRole.supervisor), start);
      }
      path.pop();
    }
  }

  /**
   * Get the role_ref_handle strings for the specified roles.
   * @param station the related station.
   */
  public final String[] getRoleRefs(BINiagaraStation station, BStationRole role)
  {
    checkClosed();
    return doGetRoleRefs(station, role);
  }

  protected abstract String[] doGetRoleRefs(BINiagaraStation station, BStationRole role);

  /**
   * Read a complete representation of the specified station and
   * its related stations.
   */
  public final BProviderStation read(String stationName)
  {
    checkClosed();
    return doRead(stationName);
  }

  protected BProviderStation doRead(String stationName)
  {
    BProviderStation station = (BProviderStation)getStation(stationName);
    // Only stations not already fully resolved are filled in; a null station is returned as is.
    if(station!=null&&!station.getResolved().equals(BResolveBits.ALL))
    {
      //resolve the HOST bit
      if(!station.getResolved().getBit(1))
        throw new IllegalStateException("HOST should have been resolved.");

      //resolve the MODULES bit
      if(!station.getResolved().getBit(2))
      {
        Array<BTypeSpec> services = getServices(station);
        station.setServiceTypes(services);
      }

      //resolve the NETWORK bits
      if(!station.getResolved().isBits(4))
      {
        station.setSubordinates(BNameList.make(getRoleRefs(station, BStationRole.subordinate)));
        station.setSupervisors(BNameList.make(getRoleRefs(station, BStationRole.supervisor)));
      }

      //all clear, no errors
      station.setResolved(BResolveBits.ALL);
    }
    return station;
  }

  /**
   * Insert an entirely new related station set.
   */
  public final void insert(BProviderStation station)
    throws SysDefException
  {
    checkClosed();

    try                { doInsert(station); }
    catch(SysDefException x) { throw x; }
    catch(Exception x) { throw new SysDefException("insert failed.", x); }
    // The insert event fires only after doInsert succeeds.
    provider.fireProviderEvent(BProviderEvent.makeInsert(station.getStationName()));
  }

  protected abstract void doInsert(BProviderStation station);

  public final BResolveBits update(BProviderStation station, BResolveBits toUpdate)
    throws SysDefException
  {
    return update(station, toUpdate, true);
  }
  /**
   * Update the information for the corresponding station instance
   * in the station provider, as specified by the toUpdate bit flags.
   *
   * If commit is true, then the method will not return
   * until the update is complete; if commit is false, the method may return more quickly
   * and the update flush will be queued for later execution.
   *
   * If the update argument is not one of ALL, NONE, STATION, or NETWORK,
   * then the method throws a SysDefException.
   *
   * @return the bits reported by the update
   */

  public final BResolveBits update(BProviderStation station, BResolveBits toUpdate, boolean commit)
    throws SysDefException
  {
    checkClosed();
    BResolveBits bits = BResolveBits.NONE;

    //assert there are no "partially composed" bits
    //except those that are composed solely of STATION
    //or NETWORK...
    if(!toUpdate.isBits(BResolveBits.STATION))
    {
      if(toUpdate.getBit(1)||toUpdate.getBit(2))
        throw new SysDefException("toUpdate bits must be one of ALL, NONE, STATION, or NETWORK: "+toUpdate);
    }

    try
    {
      bits = doUpdate(station, toUpdate, commit);
    }
    catch(SysDefException x) { throw x; }
    catch(Exception x) { throw new SysDefException("update failed.", x); }
    // The event fires only after doUpdate returns; a failure throws first and fires nothing.
    provider.fireProviderEvent(BProviderEvent.makeUpdate(station.getStationName(), bits));
    return bits;
  }

  protected abstract BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean commit);

  public final boolean delete(BProviderStation station)
  {
    return delete(station.getStationName());
  }

  /**
   * Remove all station information corresponding to the specified station handle,
   * including information related to station host, modules, network associations
   * and stations related by role (subordinate or supervisor).  To prevent a station
   * deletion disrupt an otherwise related "active" sub-net, ensure that all related
   * stations are shutdown prior to deleting a station.
   */
  public final boolean delete(String stationName)
  {
    checkClosed();
    boolean deleted = false;
    // Any failure, including a closed provider path, is swallowed and reported as false, with no
    // delete event.
    try
    {
      deleted = doDelete(stationName);
      provider.fireProviderEvent(BProviderEvent.makeDelete(stationName));
    }
    catch(Exception e) {}
    return deleted;
  }

  protected abstract boolean doDelete(String stationName);

  /**
   * A convenience method to persist the specified station
   * by invoking the appropriate insert or update method.
   */
  public final BResolveBits persist(BProviderStation station) { return persist(station, true); }
  public BResolveBits persist(BProviderStation station, boolean commit)
  {
      checkClosed();
      //handle the case that the specified station is a sub-network representation
      if(getStation(station.getStationName())==null)
      {
        //insert the station
        if(commit) {
            insert(station);
        }
        return BResolveBits.ALL;
      }
      return update(station, BResolveBits.ALL, commit);
  }

  ////////////////////////////////////////////////////////////////
  // Context
  ////////////////////////////////////////////////////////////////

  public Context getBase() { return base; }
  
  @Override
  public BObject getFacet(String name) { return base==null?null:base.getFacet(name); }

  /**
   * Get the facets related to this context.
   */
  @Override
  public BFacets getFacets() { return base==null?BFacets.DEFAULT:base.getFacets(); }

  /**
   * Get the language used by this session.
   */
  @Override
  public String getLanguage() { return base==null?Sys.getLanguage():base.getLanguage(); }

  /**
   * Get the user of the context this session is associated with.
   */
  @Override
  public BUser getUser() { return base==null?null:base.getUser(); }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /**
   * The contextual name of the session.
   */
  public static final String SESSION_NAME = "sessionName_";

  /**
   * The context with which this session is associated.
   */
  private final Context base;
  
  /**
   * The provider for this session.
   */
  private final BSysDefProvider provider;

  /**
   * The creation time of the session.
   */
  private final BAbsTime creation;
}
