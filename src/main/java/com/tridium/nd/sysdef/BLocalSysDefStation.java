package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.sys.Nre;
import com.tridium.sys.service.ServiceManager;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.firewall.BServerPort;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;

/**
 * <p>
 * Station record representing the local station container.
 * Provides methods to update a particular SysDefProvider.
 */
public class BLocalSysDefStation extends BProviderStation implements Runnable
{

/*-
  class BLocalSysDefStation
    {
      properties
      {
        persistTask: BPersistTask
         -- Task used update provider in bog if request fails
            default { new BPersistTask() }
      }
    }
-*/

//region /*+ ------------- BEGIN GENERATED CODE -------------- */
//region Property "persistTask"

  /**
   * Slot for the <code>persistTask</code> property.
   * Task used update provider in bog if request fails
   * @see #getPersistTask
   * @see #setPersistTask
   */
  public static final Property persistTask = newProperty(4, new BPersistTask(), null);

  /**
   * Get the value of the <code>persistTask</code> property.
   * Task used update provider in bog if request fails
   * @see #persistTask
   */
  public BPersistTask getPersistTask() { return (BPersistTask)get(persistTask); }

  /**
   * Set the value of the <code>persistTask</code> property.
   * Task used update provider in bog if request fails
   * @see #persistTask
   */
  public void setPersistTask(BPersistTask v) { set(persistTask, v, null); }

//endregion Property "persistTask"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalSysDefStation.class);

//endregion Type

//endregion /*+ ------------- END GENERATED CODE -------------- */

  public BLocalSysDefStation() {}
  public BLocalSysDefStation(String name) { super(name); }

  /**
   * isParentLegal admits only a BNiagaraNetwork parent, so this cast holds once the record is
   * parented.
   */
  protected final BNiagaraNetwork getNetwork() { return (BNiagaraNetwork)getParent(); }

  /**
   * Must be called when the local station components are modified.
   * This method does the following work:
   * 1) Increments the current station version
   * 2) Make an update call to the provider that only
   *    updates the local station record
   * 3) Schedules a proxyExt sync if stationChanged succeeds
   * If the method is unsuccessful at any point, it schedules
   * the persist task for automatic resynch and ends execution.
   * Exceptions are not thrown. 
   */
  public void stationChanged()
  {
    // The version is raised first so the provider, which accepts only newer versions, takes the
    // update.
    updateStationVersion();
    ProviderSession session = null;
    try
    {
      BNiagaraNetwork network = getNetwork();
      session = network.getSysDefProvider().createSession("stationChanged", null);
      session.update(this, BResolveBits.STATION);
      // Station data matters to both supervisors and subordinates, so both are synced.
      network.scheduleSync(BStationRole.supervisor);
      network.scheduleSync(BStationRole.subordinate);
    }
    catch(Exception x) 
    {
      // Any failure, including session creation, leaves the change to the persist task. The raised
      // version is kept.
      getPersistTask().schedule(); // schedule resynch if failed
    }
    finally
    {
      if(session != null) session.close();
    }
  }  

  public boolean addRef(String stationName, BStationRole role)
  {
    // Refs change only on a running record.
    if (!isRunning())
      throw new NotRunningException();

    boolean didOp = super.addRef(stationName, role);

    // The version is raised and the provider updated only when the ref set actually changed.
    if(didOp) networkChanged();
    return didOp;
  }

  public boolean removeRef(String stationName, BStationRole role)
  {
    if (!isRunning())
      throw new NotRunningException();

    boolean didOp = super.removeRef(stationName, role);

    if(didOp) networkChanged();
    return didOp;
  }

  /**
   * This method must be called when the network component 
   * of this station record is changed.  This method 
   * does the following work,
   * 1) increments the networkVersion property
   * 2) Make an update call to the provider that only
   *    updates the network portion of the station record.
   * 3) Schedules a proxyExt sync if networkChanged succeeds
   * If the method is unsuccessful at any point, it schedules
   * the persist task for automatic resynch and ends execution.
   * Exceptions are not thrown.
   */
  public void networkChanged()
  {
    updateNetworkVersion();
    ProviderSession session = null;
    try
    {
      BNiagaraNetwork network = getNetwork();
      session = network.getSysDefProvider().createSession("networkChanged", null);
      session.update(this, BResolveBits.network);
      // Only supervisors are synced for a network change.
      network.scheduleSync(BStationRole.supervisor);
    }
    catch(Exception x)
    { 
      getPersistTask().schedule(); // schedule resynch if failed
    }
    finally
    {
      if(session != null) session.close();
    }  
  }  

  /**
   * Run the station start work if the station is already started.
   */
  public void descendantsStarted() throws Exception
  {
    // Covers a record started after the station itself has started.
    if (Sys.isStationStarted())
      stationStarted();
  }

  /**
   * Update/populate station record in provider.
   * Register against worker.
   */
  public void stationStarted() throws Exception
  {
    // Populates the record at once, then registers this Runnable with the network's workers.
    run();
    getNetwork().getWorkers().register(this, 1000L);
  }

  /** 
   * Unregister from the network's workers.
   */
  public void stopped()
  {
    getNetwork().getWorkers().unregister(this);
  }
  
  
  /**
   * Any property change other than the refs and versions
   * counts as a change of the station record.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;

    // These are set by version and ref handling. Reacting to them would raise the station version
    // again and loop.
    if (p == subordinates || p == supervisors || p == stationVersion || p == networkVersion)
      return;

    // Any other change, including ports and services set by run, raises the station version.
    stationChanged();
  }

  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BNiagaraNetwork;
  }

  /**
   * Worker callback method.
   */
  public void run()
  {
    BComponent service = null;
    int port = -1;
    int sslPort = -1;
    // Read as a privileged action, so only this code's permissions count, not the caller's.
    BComponent[] services = AccessController.doPrivileged((PrivilegedAction<ServiceManager>)() -> Nre.getServiceManager()).getAllServices();

    Array<String> serviceTypes = new Array<>(String.class);
    // A null service list is treated as no services.
    int len = services != null ? services.length : 0;
    // Only running services are listed, each as its escaped type spec.
    for(int i=0; i<len; ++i) if(services[i].isRunning()) serviceTypes.add(SlotPath.escape(services[i].getType().getTypeSpec().toString()));
    BNameList list = BNameList.make((String[])serviceTypes.trim());
    // Set only on a difference, because each set reaches changed and raises the station version.
    if(!getServices().equals(list)) setServices(list);
    
    service = null;
    port = -1;
    sslPort = -1;
    int foxsPort = -1;
    try
    {
      // A missing or failing fox service leaves both fox ports at -1.
      service = Sys.getService(BFoxService.TYPE);
    }
    catch (Exception e)
    {
    }
    if(service != null)
    {
      port = ((BServerPort)service.get("foxPort")).getPublicServerPort();
      try
      {
        // The secure fox port is optional; a failure leaves it at -1.
        foxsPort = ((BServerPort)service.get("foxsPort")).getPublicServerPort();
      }
      catch (Exception unsupported)
      {
      }
    }
    // Ports are always written, with -1 when the service is absent.
    setFoxPort(port);
    setFoxsPort(foxsPort);
    
    service = null;
    port = -1;
    sslPort = -1;
    int portHttps = -1;
    
    try
    {
      // The web service is looked up by type name; absence leaves both HTTP ports at -1.
      service = Sys.getService(Sys.getType("web:WebService"));
    }
    catch (Exception e)
    {
    }
    if(service != null)
    {
      port = ((BServerPort)service.get("httpPort")).getPublicServerPort();
      portHttps = ((BServerPort)service.get("httpsPort")).getPublicServerPort();
    }
    
    setHttpPort(port);
    setHttpsPort(portHttps);
    
    service = null;
    port = -1;
    sslPort = -1;
    
    try
    {
      service = Sys.getService(Sys.getType("platform:SystemPlatformService"));
    }
    catch(Exception e)
    {
    }
    
    if(service != null)
    {
      // Daemon ports are read as int properties by name; absence leaves both at -1.
      port = service.getInt(service.getProperty("localDaemonPort"));
      sslPort = service.getInt(service.getProperty("localDaemonSslPort"));
    }
    setNiagaraDaemonPort(port);
    setNiagaraDaemonSslPort(sslPort);
  }

}
