package com.tridium.nd;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.alarm.BAlarmChannel;
import com.tridium.nd.history.BArchiveChannel;
import com.tridium.nd.point.BForceUpdateNiagaraPointsJob;
import com.tridium.nd.point.BINiagaraPointContainer;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nd.point.BNiagaraTuningPolicyMap;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.schedule.BScheduleChannel;
import com.tridium.nd.spy.SpyIndex;
import com.tridium.nd.sysdef.BBogProvider;
import com.tridium.nd.sysdef.BLocalSysDefStation;
import com.tridium.nd.sysdef.BSysDefChannel;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.nd.user.BUserSyncChannel;
import com.tridium.nd.virtual.BNiagaraVirtualChannel;
import com.tridium.nd.virtual.BNiagaraVirtualNetworkExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nd.BINiagaraNetwork;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.spy.Spy;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * BNiagaraNetwork is the network level of the Niagara Fox driver.
 * It is a standard DeviceNetwork where the child BNiagaraStation
 * components represent remote Niagara stations to which we are peered.
 *
 */
@NiagaraType
@NiagaraProperties(
{
  // The property and action blocks below mirror these annotations; flags and defaults must be kept
  // the same in both places.
  @NiagaraProperty(   // localStation
    name = "localStation",
    type = "BLocalSysDefStation",
    defaultValue = "new BLocalSysDefStation()"
  ),
  @NiagaraProperty(   // sysDefProvider
    name = "sysDefProvider",
    type = "BSysDefProvider",
    defaultValue = "new BBogProvider()"
  ),
  @NiagaraProperty(   // tuningPolicies
    name = "tuningPolicies",
    type = "BNiagaraTuningPolicyMap",
    defaultValue = "new BNiagaraTuningPolicyMap()"
  ),
  @NiagaraProperty(   // historyPolicies
    name = "historyPolicies",
    type = "BHistoryNetworkExt",
    defaultValue = "new BHistoryNetworkExt()"
  ),
  @NiagaraProperty(   // workers
    name = "workers",
    type = "BCyclicThreadPoolWorker",
    defaultValue = "new BCyclicThreadPoolWorker(\"NiagaraNetwork:SharedWorkers\", Integer.MAX_VALUE)"
  ),
  @NiagaraProperty(   // virtualPolicies
    name = "virtualPolicies",
    type = "BNiagaraVirtualNetworkExt",
    defaultValue = "new BNiagaraVirtualNetworkExt()"
  ),
  @NiagaraProperty(
    name = "persistFetchedTags",
    type = "boolean",
    defaultValue = "false"
  )
})
@NiagaraActions(
{
  @NiagaraAction(
    name = "resetAllConnections",
    flags = 144
  ),
  @NiagaraAction(
    name = "submitStationDiscoveryJob",
    returnType = "BOrd" 
  ),
  @NiagaraAction(
    name = "rebuildStationMap",
    flags = 20
  ),
  @NiagaraAction(
    name = "forceUpdateNiagaraProxyPoints",
    flags = 128,
    returnType = "BOrd" 
  ),
})

public final class BNiagaraNetwork
  extends BDeviceNetwork
  implements BIService, NiagaraNetwork, BINiagaraNetwork, BFoxService.FoxServerConnectionListener, BINiagaraPointContainer
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  
  /**
   * localStation object.
   * @see #getLocalStation
   * @see #setLocalStation
   */
  public static final Property localStation = newProperty(0, new BLocalSysDefStation(), null);
  
  /**
   * Get the local station object.
   * @see #localStation
   */
  public BLocalSysDefStation getLocalStation() { return (BLocalSysDefStation)get(localStation); }
  
  /**
   * Set the local station object.
   * @see #localStation
   */
  public void setLocalStation(BLocalSysDefStation v) { set(localStation, v, null); }
  
  /**
   * sysDefProvider slot.
   * @see #getSysDefProvider
   * @see #setSysDefProvider
   */
  public static final Property sysDefProvider = newProperty(0, new BBogProvider(), null);
  
  /**
   * Get the sysDefProvider property.
   * @see #sysDefProvider
   */
  public BSysDefProvider getSysDefProvider() { return (BSysDefProvider)get(sysDefProvider); }
  
  /**
   * Set the sysDefProvider property.
   * @see #sysDefProvider
   */
  public void setSysDefProvider(BSysDefProvider v) { set(sysDefProvider, v, null); }
  
  /**
   * tuningPolicies slot.
   * @see #getTuningPolicies
   * @see #setTuningPolicies
   */
  public static final Property tuningPolicies = newProperty(0, new BNiagaraTuningPolicyMap(), null);
  
  /**
   * Get the tuningPolicies property.
   * @see #tuningPolicies
   */
  public BNiagaraTuningPolicyMap getTuningPolicies() { return (BNiagaraTuningPolicyMap)get(tuningPolicies); }
  
  /**
   * Set the tuningPolicies property.
   * @see #tuningPolicies
   */
  public void setTuningPolicies(BNiagaraTuningPolicyMap v) { set(tuningPolicies, v, null); }
  
  /**
   * historyPolicies slot.
   * @see #getHistoryPolicies
   * @see #setHistoryPolicies
   */
  public static final Property historyPolicies = newProperty(0, new BHistoryNetworkExt(), null);
  
  /**
   * Get the historyPolicies property.
   * @see #historyPolicies
   */
  public BHistoryNetworkExt getHistoryPolicies() { return (BHistoryNetworkExt)get(historyPolicies); }
  
  /**
   * Set the historyPolicies property.
   * @see #historyPolicies
   */
  public void setHistoryPolicies(BHistoryNetworkExt v) { set(historyPolicies, v, null); }
  
  /**
   * workers slot.
   * @see #getWorkers
   * @see #setWorkers
   */
  public static final Property workers = newProperty(0, new BCyclicThreadPoolWorker("NiagaraNetwork:SharedWorkers", Integer.MAX_VALUE), null);
  
  /**
   * Get the workers property.
   * @see #workers
   */
  public BCyclicThreadPoolWorker getWorkers() { return (BCyclicThreadPoolWorker)get(workers); }
  
  /**
   * Set the workers property.
   * @see #workers
   */
  public void setWorkers(BCyclicThreadPoolWorker v) { set(workers, v, null); }
  
  /**
   * virtualPolicies slot.
   * @see #getVirtualPolicies
   * @see #setVirtualPolicies
   */
  public static final Property virtualPolicies = newProperty(0, new BNiagaraVirtualNetworkExt(), null);
  
  /**
   * Get the virtualPolicies property.
   * @see #virtualPolicies
   */
  public BNiagaraVirtualNetworkExt getVirtualPolicies() { return (BNiagaraVirtualNetworkExt)get(virtualPolicies); }
  
  /**
   * Set the virtualPolicies property.
   * @see #virtualPolicies
   */
  public void setVirtualPolicies(BNiagaraVirtualNetworkExt v) { set(virtualPolicies, v, null); }

  /**
   * Whether fetched tags are persisted.
   */
  public static final Property persistFetchedTags = newProperty(0, false, null);

  public boolean getPersistFetchedTags() { return getBoolean(persistFetchedTags); }

  public void setPersistFetchedTags(boolean v) { setBoolean(persistFetchedTags, v, null); }

  /**
   * resetAllConnections action.
   */
  public static final Action resetAllConnections = newAction(144, null);
  
  /**
   * resetAllConnections action.
   */
  public void resetAllConnections() { invoke(resetAllConnections, null, null); }
  
  /**
   * submitStationDiscoveryJob action.  Calling it returns the
   * ORD to the job being submitted.
   */
  public static final Action submitStationDiscoveryJob = newAction(0, null);
  
  /**
   * submitStationDiscoveryJob action.
   */
  public BOrd submitStationDiscoveryJob() { return (BOrd)invoke(submitStationDiscoveryJob, null, null); }
  
  /**
   * rebuildStationMap action.
   */
  public static final Action rebuildStationMap = newAction(20, null);
  
  /**
   * rebuildStationMap action.
   */
  public void rebuildStationMap() { invoke(rebuildStationMap, null, null); }

  /**
   * forceUpdateNiagaraProxyPoints action.  Calling it returns the
   * ORD to the job being submitted.
   */
  public static final Action forceUpdateNiagaraProxyPoints = newAction(128, null);

  public BOrd forceUpdateNiagaraProxyPoints() {    return (BOrd)invoke(forceUpdateNiagaraProxyPoints, null, null);  }

////////////////////////////////////////////////////////////////
// NiagaraNetwork
////////////////////////////////////////////////////////////////

  /**
   * Get the network slot type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

  /**
   * For device add user interface, a category of device
   * types to which this network might have.
   */
  public Type getDeviceType() { return BNiagaraStation.TYPE; }

  /**
   * For device add user interface, the folder type.
   */
  public Type getDeviceFolderType() { return BNiagaraStationFolder.TYPE; }

  /**
   * Get our license feature.
   */
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "niagaraDriver");
  }

  /**
   * Given a station name, return the associated BNiagaraStation
   *
   * @see javax.baja.driver.BDeviceNetwork#getDevice
   */
  public final NiagaraStation getStation(String name)
  {
    if (!isRunning())
    {
      throw new NotRunningException();
    }
    // Builds the map lazily, so a lookup made before descendantsStarted still finds stations.
    if (stations == null) doRebuildStationMap();
    return stations.get(name);
  }

  @Override
  public final BINiagaraStation getNiagaraStation(String name)
  {
    // Unlike getStation, this never builds the map; a running network without a map yet throws
    // NotRunningException.
    if ((isRunning()) && (stations != null))
    {
      return (BINiagaraStation)stations.get(name);
    }
    
    throw new NotRunningException();
  }
  
////////////////////////////////////////////////////////////////
// BINiagaraNetwork
////////////////////////////////////////////////////////////////
  
  /**
   * Create a new system definition session we can use to lookup
   * stations, modules, and file libraries.
   */
  @Override
  public final SysDefSession createSysDefSession(Context context)
  {
    // Slots must be loaded before the provider property is read, or the provider may not be there
    // yet.
    loadSlots();                              // ensure loaded
    return (SysDefSession)getSysDefProvider().createSession(context);
  }
  
  public void scheduleSync(BStationRole role)
  {
    BComponent[] stations = getDevices();
    for (int i = 0; i < stations.length; ++i)
      if (((BNiagaraStation)stations[i]).getSysDef().getRole().equals(role))
        ((BNiagaraStation)stations[i]).getSysDef().getSyncTask().schedule();          
  }
  
////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////
  
  /**
   * Service types are BNiagaraNetwork and BINiagaraNetwork
   */
  public Type[] getServiceTypes() { return serviceTypes; }
  private static Type[] serviceTypes = { BNiagaraNetwork.TYPE, BINiagaraNetwork.TYPE };
  
  public static final Logger LOG = Logger.getLogger("niagaraDriver");

  /**
   * Service is started.  Register the spy page, bring the local
   * station info up to date and listen for fox server connections.
   */
  public void serviceStarted() throws Exception
  {
    // register Spy page
    Spy.ROOT.add("niagaraNetwork", new SpyIndex(this));

    // Runs before the Fox listener is registered, so incoming connections see the current name and
    // address.
    updateLocalStation();
    
    // register Fox server connection listener
    BFoxService foxService = (BFoxService)Sys.getService(BFoxService.TYPE);
    foxService.registerServerConnectionListener(this);
  }

  /**
   * In case the station name or IP address has changed in the offline window,
   * detect that on startup and reset the local station's station version.
   */
  private void updateLocalStation()
  {
    BLocalSysDefStation localStation = getLocalStation();
    boolean anyChanged = false;

    String actualStationName = Sys.getStation().getStationName();
    if( !localStation.getStationName().equals(actualStationName) )
    {
      localStation.setStationName(actualStationName);
      // A renamed station resets its versions, while an address change alone keeps them; both
      // cases bump the station version below.
      localStation.resetVersions();
      anyChanged = true;
    }
    String address = Sys.getLocalHost(null).getHostAddress();
    if( !localStation.getAddress().equals(address) )
    {
      localStation.setAddress(address);
      anyChanged = true;
    }

    if(anyChanged)
    {
      if( LOG.isLoggable(Level.FINE) )
        LOG.fine("Niagara Network detected changes to the local station while it was offline.");
      
      localStation.updateStationVersion();
    }
  }

  /**
   * Service is stopped.
   */
  public void serviceStopped() throws Exception
  {
    // unregister Fox server connection listener
    BFoxService foxService = (BFoxService)Sys.getService(BFoxService.TYPE);
    foxService.unregisterServerConnectionListener(this);
  }

////////////////////////////////////////////////////////////////
// Station Map Building
////////////////////////////////////////////////////////////////  
  
  /**
   * Descendants have started, so rebuild our station map cache.
   */
  public void descendantsStarted()
    throws Exception
  {
    // The map is rebuilt only after every child station has started, so all devices are present.
    super.descendantsStarted();

    // Goes through the action, so post() may run it on the worker pool instead of this thread.
    rebuildStationMap();

    // Register with the worker pool
    getWorkers().register(this, -1);
  }
  
  /**
   * We are being stopped, so unregister with the worker pool.
   */
  public void stopped()
    throws Exception
  {
    // The base class stops first, then the worker registration is dropped.
    super.stopped();

    getWorkers().unregister(this);
  }

  /**
   * Reset all connections.
   */
  public void doResetAllConnections()
  {
    // Nothing has been mapped yet, so there are no connections to reset.
    if (stations == null) return;
    for(Object key : stations.keySet())
      try
      {
        String name = (String)key;
        BNiagaraStation station = (BNiagaraStation)getNiagaraStation(name);
        
        station.getClientConnection().manualDisconnect();
        
        if (station.getServerConnection() != null)
        {
          station.getServerConnection().forceDisconnect();
        }
      }
      catch (Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Launch the station discovery job (synchronously).
   */
  public BOrd doSubmitStationDiscoveryJob(Context cx)
  {
    return new BStationDiscoveryJob(this).submit(cx);
  }
  
  /**
   * Rebuild the station map according to our current configuration.
   */
  public void doRebuildStationMap()
  {
    // A stopped network keeps its old map; getStation then rejects callers anyway.
    if (!isRunning()) return;
    
    // setup new station map
    String myStationName = Sys.getStation().getStationName();
    HashMap<String, NiagaraStation> map = new HashMap<>();

    BComponent[] devices = getDevices();
    for(int i=0; i<devices.length; ++i)
    {
      BNiagaraStation station = (BNiagaraStation)devices[i];
      
      // reject stations with conflicting names
      String name = station.getName();
      // The first station with a given name wins; later duplicates and any station named like this
      // station are marked config-faulted and left out of the map.
      if (name.equals(myStationName))
      {
        station.configFail("Station name is same as this station");
      }
      else if (map.get(name) != null)
      {
        station.configFail("Duplicate station name under NiagaraNework");
      }
      else
      {
        map.put(name, station);
        station.configOk();
      }
    }
    
    // publish new map
    stations = map;

    // check for deleted stations
    BStationRole[] roles = new BStationRole[] { BStationRole.subordinate, BStationRole.supervisor };
    boolean needPurge = false;
    for(int i=0; i<roles.length; ++i)
    {
      String[] refs = getLocalStation().getStationRefs(roles[i]);
      for(int j=0; j<refs.length; ++j)
      {
        // Refs to stations no longer in the new map are dropped, and the provider is purged once
        // at the end if any were removed.
        if (getStation(refs[j]) == null)
        {
          if (LOG.isLoggable(Level.FINE))
            LOG.fine("Removing deleted station: " + refs[j] + " from " + roles[i]);

          getLocalStation().removeRef(refs[j], roles[i]);
          needPurge = true;
        }
      }
    }
    if (needPurge) getSysDefProvider().purge();
  }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Run resetAllConnections and rebuildStationMap asynchronously
   * on the worker pool when possible.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    
    // run asynch if possible
    if (action.equals(resetAllConnections) ||
        action.equals(rebuildStationMap))
    {
      // Only these two actions run on the shared workers, and post() then returns null. If the
      // pool is not running they fall through and run on the calling thread via the base post().
      try
      {
        final Invocation i = new Invocation(this, action, null, cx);
        try { getWorkers().process(i); return null; }
        catch(NotRunningException e)
        {
          //do nothing, dropthrough to run in calling thread
        }
      }
      catch (Exception e) { e.printStackTrace(); }  
    }
    return super.post(action,arg,cx);
  }

////////////////////////////////////////////////////////////////
// Station Map Maintenance
////////////////////////////////////////////////////////////////  
  
  /**
   * Override renamed to rebuild station map.
   */
  public void renamed(Property prop, String oldName, Context context)
  {
    super.renamed(prop, oldName, context);
    // Station names are the map keys, so a rename needs a rebuild.
    rebuildStationMap();
  }
  
  /**
   * Rebuild the station map when a station or station folder
   * is added to the network.
   */
  public void childParented(Property prop, BValue child, Context context)
  {
    super.childParented(prop, child, context);
    if ((child instanceof BNiagaraStation) || (child instanceof BNiagaraStationFolder)) rebuildStationMap();
  }
  
  /**
   * Rebuild the station map when a station or station folder
   * is removed from the network.
   */
  public void childUnparented(Property prop, BValue child, Context context)
  {
    super.childUnparented(prop, child, context);
    if ((child instanceof BNiagaraStation) || (child instanceof BNiagaraStationFolder)) rebuildStationMap();
  }

  /**
   * Get the agent list, filtering provisioningNiagara:ProvisioningManager.
   */
  public AgentList getAgents(Context cx)
  {
    return filterProvAgentList(this, super.getAgents(cx));
  }
  
  // Keeps the ProvisioningManager agent only when the enclosing NiagaraNetwork is mounted and has
  // a ProvisioningNiagaraNetworkExt child. When kept, it is placed after the StationManager.
  static AgentList filterProvAgentList( BComponent comp, AgentList result )
  {
    int ixProvisioningManager = result.indexOf( "provisioningNiagara:ProvisioningManager" );
    if( ixProvisioningManager >= 0 )
    {
      BNiagaraNetwork niagaraNetwork = null;

      // find the niagara network
      if( !(comp instanceof BNiagaraNetwork) )
      {
        for( BComplex p=comp.getParent(); p != null; p=p.getParent() )
          if( p instanceof BNiagaraNetwork )
          {
            niagaraNetwork = (BNiagaraNetwork)p;
            break;
          }
      }
      else
        niagaraNetwork = (BNiagaraNetwork)comp;

      boolean validProv = false;

      // look for a provisioning extension on the niagara network
      if( niagaraNetwork != null && niagaraNetwork.isMounted() )
        try
        {
          // if any child of the niagara network is a provisioningNiagara:ProvisioningNiagaraNetworkExt,
          // then that's the one we want
          Type pnneType = Sys.getType( "provisioningNiagara:ProvisioningNiagaraNetworkExt" );

          // Leases the network so its child components are loaded before the scan.
          niagaraNetwork.lease();

          SlotCursor<Property> c = niagaraNetwork.getProperties();
          while( c.nextComponent() )
            if( c.get().getType().is( pnneType ) )
            {
              validProv = true;
              break;
            }
        }
        catch( Throwable e ) { }

      if( validProv )
      {
        int ixStationManager = result.indexOf( "niagaraDriver:StationManager" );
        // If StationManager is absent its index is -1, the test is false, and nothing is swapped.
        if( ixProvisioningManager < ixStationManager )
        { // if the provisioning-provided taskPane is to be on the list,
          // put it after the station manager
          result.swap( ixProvisioningManager, ixStationManager );
        }
      }
      else
      {
        result.remove( ixProvisioningManager );
      }
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// FoxServerConnectionListener
////////////////////////////////////////////////////////////////  
  
  /**
   * Handle creating persistent fox client connections for stations.
   */
  public BFoxServerConnection getPersistentConnection(FoxSession session, FoxMessage remoteHello)
  {
    // lookup station for connection
    String stationName = remoteHello.getString("station.name", null);
    // A hello without a station name cannot be matched, so no persistent connection is offered.
    if (stationName == null) return null;
    BNiagaraStation station = (BNiagaraStation)getStation(stationName);
    
    // return the persistent BFoxServerConnection for the station,
    // we will finish FoxServerConnection.setPersistent after this
    // returns
    return station == null ? null : station.getServerConnection();
  }

  /**
   * Create a station for the remote if none exists yet, and make
   * the connection the station's persistent server connection.
   */
  public void serverConnectionCreated(BFoxServerConnection connection, FoxSession session, FoxMessage remoteHello)
  {
    try
    {
      // lookup station for connection
      String stationName = remoteHello.getString("station.name", null);
      if (stationName == null) return;
      BNiagaraStation station = (BNiagaraStation)getStation(stationName);
      if (station == null)
      {
        LOG.info("Creating station for connection \"" + stationName + "\"");
        station = BNiagaraEdgeLiteStation.getSuitableNiagaraStationInstance(remoteHello);
        // The new station is added disabled, so it does not open a client connection before its
        // address and port come from the hello.
        station.setEnabled(false);
        Property p = add(stationName, station);
        station = (BNiagaraStation)get(p);
        // An Edge Lite station that faults on add, for example when the license limit is reached,
        // is replaced under the same name by a standard station.
        if( station.isFatalFault() && station.getType().is( BNiagaraEdgeLiteStation.TYPE ) )
        { 
          // the Edge Lite station could not be used, so delete it
          // and create a standard one
          remove( p );
          station = new BNiagaraStation();
          station.setEnabled( false );
          p = add( stationName, station );
          station = (BNiagaraStation)get(p);
        }
        initStationFromHello(station, remoteHello);
      }
      // A connection already marked persistent belongs to some station, so it is not bound again.
      if (!connection.isPersistent())
      {
        station.setServerConnection(connection);
        connection.setPersistent(true);
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "NiagaraNetwork error handling new fox server connection", e);
    }
  }
  
  /**
   * Handle closing the BNiagaraStation if the persistent
   * connection closes.
   */
  public void serverConnectionClosed(BFoxServerConnection connection, Throwable reason)
  {
    if (stations == null) return;
    if (connection.isPersistent())
    {
      // lookup station for connection
      for(NiagaraStation stationPublic : stations.values())
      {
        BNiagaraStation station = (BNiagaraStation)stationPublic;
        // Matches by connection handle ORD; only the first match is closed.
        if (station.getServerConnectionOrd().equals(connection.getHandleOrd()))
        {
          station.serverClosed();
          break;
        }
      }
    }
  }
  
  /**
   * Initialize station from its FoxMessage hello.
   */
  private void initStationFromHello(BNiagaraStation station, FoxMessage hello)
  {
    try
    {
      String host = hello.getString("hostName");
      // The port defaults to 1911 and plain Fox is used when the hello omits these fields.
      int port = hello.getInt("foxServerPort", 1911);
      boolean useFoxs = hello.getBoolean("foxServerUseFoxs", false);
      station.setAddress(BOrd.make("ip:" + host));
      station.getClientConnection().setPort(port);
      station.getClientConnection().setUseFoxs(useFoxs);
    }
    catch (Throwable e)
    {
      // An error here leaves the station added but only partly set up.
      LOG.log(Level.SEVERE, "initStationFromHello", e);
    }
  }

////////////////////////////////////////////////////////////////
// BINiagaraPointContainer
////////////////////////////////////////////////////////////////  
  
  public List<BNiagaraProxyExt> getDescendantNiagaraProxyExts()
  {
    ArrayList<BNiagaraProxyExt> result = new ArrayList<>();
    // Before the first map build this returns an empty list.
    if (stations != null)
    {
      Collection<NiagaraStation> valuesCollection = stations.values();
      for (NiagaraStation station : valuesCollection)
      {
        if (station instanceof BNiagaraStation)
        {
          result.addAll(((BNiagaraStation) station).getDescendantNiagaraProxyExts());
        }
      }
    }
    return result;
  }


  /**
   * Launch the force update job.
   */
  public BOrd doForceUpdateNiagaraProxyPoints(Context cx)
  {
    return new BForceUpdateNiagaraPointsJob(this).submit(cx);
  }
  
////////////////////////////////////////////////////////////////
// Fox channels
////////////////////////////////////////////////////////////////

  // register fox channel handlers
  static
  {
    try
    {
      // Channels are added once to the shared prototype registry when the class loads. A
      // DuplicateSlotException from an earlier registration is ignored.
      BFoxChannelRegistry.getPrototype().add("point", new BPointChannel());
      BFoxChannelRegistry.getPrototype().add("schedule", new BScheduleChannel());
      BFoxChannelRegistry.getPrototype().add("alarm", new BAlarmChannel());
      BFoxChannelRegistry.getPrototype().add("history", new BHistoryChannel());
      BFoxChannelRegistry.getPrototype().add("archive", new BArchiveChannel());
      BFoxChannelRegistry.getPrototype().add("usersync", new BUserSyncChannel());
      BFoxChannelRegistry.getPrototype().add("niagaraVirtual", new BNiagaraVirtualChannel());
      BFoxChannelRegistry.getPrototype().add("sysdef", new BSysDefChannel());
    }
    catch (DuplicateSlotException e) {}
  }

  public BFoxService getFoxService() {
    return (BFoxService)Sys.getService(BFoxService.TYPE);
  }

  @NiagaraRpc(
      permissions = "unrestricted",
      transports = {
          @Transport(type = TransportType.box),
          @Transport(type = TransportType.web)
      }
  )
  public static final String getStationSpaceOrdByName(String stationName, Context cx) throws UnresolvedException
  {
    // The local station always resolves to "local:|station:" without any lookup.
    if (!Sys.getStation().getStationName().equals(stationName))
    {
      BOrd niagaraNetOrd = BOrd.make("service:niagaraDriver:NiagaraNetwork");
      BNiagaraNetwork networkService = (BNiagaraNetwork)niagaraNetOrd.get(null, cx);
      NiagaraStation niagaraStation = networkService.getStation(stationName);
      // A missing station gives null, which falls through to the lookup error below. The same
      // error is thrown when the caller lacks operator read, so both cases look alike to the
      // caller.
      BComponent foxStation = (BComponent) niagaraStation;

      if (foxStation != null && foxStation.getPermissions(cx).hasOperatorRead())
      {
        BOrd stationVirtualOrd = foxStation.getAbsoluteOrd();
        // For example, a station at "station:|slot:/Drivers/NiagaraNetwork/S1" gives that ORD
        // followed by "|slot:virtual|virtual:".
        return BOrd.make(stationVirtualOrd, "slot:virtual|virtual:").encodeToString();
      }
      else
      {
        throw new UnresolvedException(LEX.getHtmlSafeText("niagaraNetwork.rpc.stationLookup.error", new Object[]{stationName}));
      }
    }
    else
    {
      return "local:|station:";
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  // volatile so read is always threadsafe; by reference since immutable
  private volatile Map<String, NiagaraStation> stations = null;
  
  // Lexicon used for the error text of the station lookup RPC.
  private static final Lexicon LEX = Lexicon.make("niagaraDriver");
}
