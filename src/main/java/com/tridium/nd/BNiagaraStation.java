package com.tridium.nd;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ExemptionStoreUtil;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.history.BNiagaraHistoryDeviceExt;
import com.tridium.nd.point.BForceUpdateNiagaraPointsJob;
import com.tridium.nd.point.BINiagaraPointContainer;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt;
import com.tridium.nd.user.BNiagaraUserDeviceExt;
import com.tridium.nd.virtual.BNiagaraVirtualDeviceExt;
import com.tridium.nd.virtual.DefaultNiagaraVirtualStationAdapter;
import com.tridium.nd.virtual.FoxNiagaraVirtualCommsAdapter;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ExemptionHandler;
import javax.baja.nre.util.Array;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * BNiagaraStation represents a connection session with another Niagara
 * Station using the Fox protocol.
 *
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(name = "address",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    facets = @Facet("BFacets.make(BFacets.ORD_RELATIVIZE, BBoolean.FALSE,\n" +
                     "                                   \"mruAutoSave\", BBoolean.FALSE,\n" +
                     "                                   BFacets.FIELD_EDITOR, BString.make(\"workbench:HostOrdFE\"))")),
    
  @NiagaraProperty(name = "clientConnection", 
    type = "BFoxClientConnection",
    defaultValue = "new BFoxClientConnection()"),
  
  @NiagaraProperty(name = "serverConnectionOrd",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    flags = 3 ),
    
  @NiagaraProperty(name = "hostModel",
    type = "String",
    defaultValue = "",
    flags = 1 ),
    
  @NiagaraProperty(name = "version",
    type = "String",
    defaultValue = "",
    flags = 1 ),
    
  @NiagaraProperty(name = "worker",
    type = "BStationWorker",
    defaultValue = "new BStationWorker()",
    flags = 4 ),
    
  @NiagaraProperty(name = "points", 
    type = "BNiagaraPointDeviceExt",
    defaultValue = "new BNiagaraPointDeviceExt()"),
    
  @NiagaraProperty(name = "histories", 
    type = "BNiagaraHistoryDeviceExt",
    defaultValue = "new BNiagaraHistoryDeviceExt()"),
    
  @NiagaraProperty(name = "alarms", 
    type = "BNiagaraAlarmDeviceExt",
    defaultValue = "new BNiagaraAlarmDeviceExt()"),
    
  @NiagaraProperty(name = "schedules", 
    type = "BNiagaraScheduleDeviceExt",
    defaultValue = "new BNiagaraScheduleDeviceExt()"),
    
  @NiagaraProperty(name = "users", 
    type = "BNiagaraUserDeviceExt",
    defaultValue = "new BNiagaraUserDeviceExt()"),
    
  @NiagaraProperty(name = "sysDef",
    type = "BNiagaraSysDefDeviceExt",
    defaultValue = "new BNiagaraSysDefDeviceExt()"),
    
  @NiagaraProperty(name = "virtual", 
    type = "BNiagaraVirtualDeviceExt",
    defaultValue = "new BNiagaraVirtualDeviceExt()"),
    
  @NiagaraProperty(name = "virtualsEnabled", 
    type = "boolean",
    defaultValue = "false"),
    
  @NiagaraProperty(name = "files", 
    type = "BNiagaraFileDeviceExt",
    defaultValue = "new BNiagaraFileDeviceExt()")
})


@NiagaraAction(name = "forceUpdateNiagaraProxyPoints",
                flags = 128,
                returnType = "BOrd")
                
public class BNiagaraStation
  extends BDevice 
  implements NiagaraStation, BINiagaraStation, BIPollableHistorySource, BINiagaraPointContainer
{

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off


////////////////////////////////////////////////////////////////
// Property "address"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code address} property.
   * @see #getAddress
   * @see #setAddress
   */
  public static final Property address = newProperty(0, BOrd.NULL, BFacets.make("ordRelativize", BBoolean.FALSE,"mruAutoSave", BBoolean.FALSE,"fieldEditor", BString.make("workbench:HostOrdFE")));
    
  /**
   * Get the {@code address} property.
   * @see #address
   */
  public BOrd getAddress() { return (BOrd)get(address); }
    
  /**
   * Set the {@code address} property.
   * @see #address
   */
  public void setAddress(BOrd v) { set(address, v, null); }

////////////////////////////////////////////////////////////////
// Property "clientConnection"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code clientConnection} property.
   * @see #getClientConnection
   * @see #setClientConnection
   */
  public static final Property clientConnection = newProperty(0, new BFoxClientConnection(), null);
    
  /**
   * Get the {@code clientConnection} property.
   * @see #clientConnection
   */
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }
    
  /**
   * Set the {@code clientConnection} property.
   * @see #clientConnection
   */
  public void setClientConnection(BFoxClientConnection v) { set(clientConnection, v, null); }

////////////////////////////////////////////////////////////////
// Property "serverConnectionOrd"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code serverConnectionOrd} property.
   * @see #getServerConnectionOrd
   * @see #setServerConnectionOrd
   */
  public static final Property serverConnectionOrd = newProperty(3, BOrd.NULL, null);
    
  /**
   * Get the {@code serverConnectionOrd} property.
   * @see #serverConnectionOrd
   */
  public BOrd getServerConnectionOrd() { return (BOrd)get(serverConnectionOrd); }
    
  /**
   * Set the {@code serverConnectionOrd} property.
   * @see #serverConnectionOrd
   */
  public void setServerConnectionOrd(BOrd v) { set(serverConnectionOrd, v, null); }

////////////////////////////////////////////////////////////////
// Property "hostModel"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code hostModel} property.
   * @see #getHostModel
   * @see #setHostModel
   */
  public static final Property hostModel = newProperty(1, "", null);
    
  /**
   * Get the {@code hostModel} property.
   * @see #hostModel
   */
  public String getHostModel() { return getString(hostModel); }
    
  /**
   * Set the {@code hostModel} property.
   * @see #hostModel
   */
  public void setHostModel(String v) { setString(hostModel, v, null); }

////////////////////////////////////////////////////////////////
// Property "version"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code version} property.
   * @see #getVersion
   * @see #setVersion
   */
  public static final Property version = newProperty(1, "", null);
    
  /**
   * Get the {@code version} property.
   * @see #version
   */
  public String getVersion() { return getString(version); }
    
  /**
   * Set the {@code version} property.
   * @see #version
   */
  public void setVersion(String v) { setString(version, v, null); }

////////////////////////////////////////////////////////////////
// Property "worker"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code worker} property.
   * @see #getWorker
   * @see #setWorker
   */
  public static final Property worker = newProperty(4, new BStationWorker(), null);
    
  /**
   * Get the {@code worker} property.
   * @see #worker
   */
  public BStationWorker getWorker() { return (BStationWorker)get(worker); }
    
  /**
   * Set the {@code worker} property.
   * @see #worker
   */
  public void setWorker(BStationWorker v) { set(worker, v, null); }

////////////////////////////////////////////////////////////////
// Property "points"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code points} property.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BNiagaraPointDeviceExt(), null);
    
  /**
   * Get the {@code points} property.
   * @see #points
   */
  public BNiagaraPointDeviceExt getPoints() { return (BNiagaraPointDeviceExt)get(points); }
    
  /**
   * Set the {@code points} property.
   * @see #points
   */
  public void setPoints(BNiagaraPointDeviceExt v) { set(points, v, null); }

////////////////////////////////////////////////////////////////
// Property "histories"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code histories} property.
   * @see #getHistories
   * @see #setHistories
   */
  public static final Property histories = newProperty(0, new BNiagaraHistoryDeviceExt(), null);
    
  /**
   * Get the {@code histories} property.
   * @see #histories
   */
  public BNiagaraHistoryDeviceExt getHistories() { return (BNiagaraHistoryDeviceExt)get(histories); }
    
  /**
   * Set the {@code histories} property.
   * @see #histories
   */
  public void setHistories(BNiagaraHistoryDeviceExt v) { set(histories, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarms"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code alarms} property.
   * @see #getAlarms
   * @see #setAlarms
   */
  public static final Property alarms = newProperty(0, new BNiagaraAlarmDeviceExt(), null);
    
  /**
   * Get the {@code alarms} property.
   * @see #alarms
   */
  public BNiagaraAlarmDeviceExt getAlarms() { return (BNiagaraAlarmDeviceExt)get(alarms); }
    
  /**
   * Set the {@code alarms} property.
   * @see #alarms
   */
  public void setAlarms(BNiagaraAlarmDeviceExt v) { set(alarms, v, null); }

////////////////////////////////////////////////////////////////
// Property "schedules"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code schedules} property.
   * @see #getSchedules
   * @see #setSchedules
   */
  public static final Property schedules = newProperty(0, new BNiagaraScheduleDeviceExt(), null);
    
  /**
   * Get the {@code schedules} property.
   * @see #schedules
   */
  public BNiagaraScheduleDeviceExt getSchedules() { return (BNiagaraScheduleDeviceExt)get(schedules); }
    
  /**
   * Set the {@code schedules} property.
   * @see #schedules
   */
  public void setSchedules(BNiagaraScheduleDeviceExt v) { set(schedules, v, null); }

////////////////////////////////////////////////////////////////
// Property "users"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code users} property.
   * @see #getUsers
   * @see #setUsers
   */
  public static final Property users = newProperty(0, new BNiagaraUserDeviceExt(), null);
    
  /**
   * Get the {@code users} property.
   * @see #users
   */
  public BNiagaraUserDeviceExt getUsers() { return (BNiagaraUserDeviceExt)get(users); }
    
  /**
   * Set the {@code users} property.
   * @see #users
   */
  public void setUsers(BNiagaraUserDeviceExt v) { set(users, v, null); }

////////////////////////////////////////////////////////////////
// Property "sysDef"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code sysDef} property.
   * @see #getSysDef
   * @see #setSysDef
   */
  public static final Property sysDef = newProperty(0, new BNiagaraSysDefDeviceExt(), null);
    
  /**
   * Get the {@code sysDef} property.
   * @see #sysDef
   */
  public BNiagaraSysDefDeviceExt getSysDef() { return (BNiagaraSysDefDeviceExt)get(sysDef); }
    
  /**
   * Set the {@code sysDef} property.
   * @see #sysDef
   */
  public void setSysDef(BNiagaraSysDefDeviceExt v) { set(sysDef, v, null); }

////////////////////////////////////////////////////////////////
// Property "virtual"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code virtual} property.
   * @see #getVirtual
   * @see #setVirtual
   */
  public static final Property virtual = newProperty(0, new BNiagaraVirtualDeviceExt(), null);
    
  /**
   * Get the {@code virtual} property.
   * @see #virtual
   */
  public BNiagaraVirtualDeviceExt getVirtual() { return (BNiagaraVirtualDeviceExt)get(virtual); }
    
  /**
   * Set the {@code virtual} property.
   * @see #virtual
   */
  public void setVirtual(BNiagaraVirtualDeviceExt v) { set(virtual, v, null); }

////////////////////////////////////////////////////////////////
// Property "virtualsEnabled"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code virtualsEnabled} property.
   * @see #getVirtualsEnabled
   * @see #setVirtualsEnabled
   */
  public static final Property virtualsEnabled = newProperty(0, false, null);
    
  /**
   * Get the {@code virtualsEnabled} property.
   * @see #virtualsEnabled
   */
  public boolean getVirtualsEnabled() { return getBoolean(virtualsEnabled); }
    
  /**
   * Set the {@code virtualsEnabled} property.
   * @see #virtualsEnabled
   */
  public void setVirtualsEnabled(boolean v) { setBoolean(virtualsEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "files"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code files} property.
   * @see #getFiles
   * @see #setFiles
   */
  public static final Property files = newProperty(0, new BNiagaraFileDeviceExt(), null);
    
  /**
   * Get the {@code files} property.
   * @see #files
   */
  public BNiagaraFileDeviceExt getFiles() { return (BNiagaraFileDeviceExt)get(files); }
    
  /**
   * Set the {@code files} property.
   * @see #files
   */
  public void setFiles(BNiagaraFileDeviceExt v) { set(files, v, null); }

////////////////////////////////////////////////////////////////
// Action "forceUpdateNiagaraProxyPoints"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code forceUpdateNiagaraProxyPoints} action.
   * @see #forceUpdateNiagaraProxyPoints()
   */
  public static final Action forceUpdateNiagaraProxyPoints = newAction(128, null);
    
  /**
   * Invoke the {@code forceUpdateNiagaraProxyPoints} action.
   * @see #forceUpdateNiagaraProxyPoints
   */
  public BOrd forceUpdateNiagaraProxyPoints() { return (BOrd)invoke(forceUpdateNiagaraProxyPoints, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BNiagaraStation()
  {
    getClientConnection().addConnectionTarget(this);
  }

////////////////////////////////////////////////////////////////
// NiagaraStation
////////////////////////////////////////////////////////////////

  public Type getNetworkType()
  {
    return BNiagaraNetwork.TYPE;
  }

  // Walks up through any intermediate folders to find the enclosing network, and returns null when
  // the station is not under one.
  public BNiagaraNetwork getNiagaraNetwork()
  {
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
      if (parent instanceof BNiagaraNetwork)
        return (BNiagaraNetwork)parent;
    return null;
  }

  /**
   * Post a runnable to the station's worker.
   */
  public IFuture postAsync(Runnable r)
  {
    return getWorker().postAsync(r);
  }

  /**
   * Return an array of all devicelets.
   */
  public BINiagaraDeviceExt[] getNiagaraDeviceExts()
  {
    // Lazily built, double-checked cache of device extensions. It is reset to null under the same
    // lock whenever a property is added or removed, so the next call rebuilds it from the current
    // slots.
    if (exts == null)
      synchronized (this)
      {
        Array<BINiagaraDeviceExt> temp = new Array<>(BINiagaraDeviceExt.class);
        for (SlotCursor<Property> c = getProperties(); c.next(BINiagaraDeviceExt.class); )
          temp.add((BINiagaraDeviceExt)c.get());
        // Trimmed to exact size; callers iterate the returned array directly.
        exts = temp.trim();
      }
    return exts;
  }

  // Returns false when the bootstrap slot is absent, which is the normal state once bootstrap has
  // been turned off.
  public boolean getBootstrap()
  {
    Property bootstrapProp = getProperty(BOOTSTRAP_PROPERTY);
    if (bootstrapProp != null)
    {
      return getBoolean(bootstrapProp);
    }
    return false;
  }

  // Keeps the rule that the bootstrap slot exists only while bootstrap is true: enabling adds it
  // (flags 6) when absent, enabling again just sets it, and disabling removes it. Disabling when
  // the slot is already absent does nothing.
  public void setBootstrap(boolean bootstrap)
  {
    Property bootstrapProp = getProperty(BOOTSTRAP_PROPERTY);
    if (bootstrapProp == null)
    {
      if (bootstrap)
      {
        // the bootstrap property only exists while bootstrap is enabled
        add(BOOTSTRAP_PROPERTY, BBoolean.make(bootstrap), 6);
      }
    }
    else if (bootstrap)
    {
      setBoolean(bootstrapProp, bootstrap);
    }
    else
    {
      remove(bootstrapProp);
    }
  }

  /**
   * Returns the name of this station component.
   */
  @Override
  public String getStationName()
  {
    return getName();
  }

  /**
   * Convenience for <code>(BHost)getAddress().get()</code>
   */
  public BHost getRemoteHost()
  {
    // The cast fails if the address ord does not resolve to a host.
    return (BHost)getAddress().get();
  }

  /**
   * Convenience for <code>getClientConnection().getPort()</code>
   */
  public int getFoxPort()
  {
    return getClientConnection().getPort();
  }

  public String getScheme()
  {
    if (getClientConnection().getUseFoxs()) return "foxs";
    else return "fox";
  }

  /**
   * Initialize the hello record sent over Fox connection to remote niagara station
   */
  public void initHello(FoxMessage hello) throws Exception
  {
    // send the local fox server port, version, host model and sysDef version
    BNiagaraNetwork network = getNiagaraNetwork();
    if (network != null)
    {
      // Advertises the secure port when foxs is enabled, otherwise the plain port. The remote end
      // uses foxServerUseFoxs to choose the scheme. Nothing is added when this station is not
      // under a network.
      BFoxService foxService = (BFoxService)Sys.getService(BFoxService.TYPE);
      if (foxService.getFoxsEnabled())
      {
        hello.add("foxServerPort", foxService.getFoxsPort().getBindingPort());
        hello.add("foxServerUseFoxs", true);
      }
      else
      {
        hello.add("foxServerPort", foxService.getFoxPort().getBindingPort());
      }
      hello.add("version", Sys.getBajaVersion().toString());
      hello.add("hostModel", Nre.getHostModel());
      // The sysDef version is taken from the network type's module vendor version, not from this
      // station.
      hello.add("sysDefVersion", network.getType().getVendorVersion().toString());
    }
  }

//////////////////////////////////////////////////////////////////
// Devicelets lifecycle
//////////////////////////////////////////////////////////////////

  /**
   * This callback is invoked whenever there is new active client session.
   */
  public void clientOpened()
  {
    try
    {
      // Version and host model come from the remote station's hello. Any failure here is only
      // printed, so devicelets are still notified below.
      FoxMessage hello = getClientConnection().session().getRemoteHello();
      setVersion(hello.getString("version", ""));
      setHostModel(hello.getString("hostModel", ""));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // Each devicelet is notified in its own try block, so one failing extension cannot stop the
    // rest from seeing the session change.
    for (BINiagaraDeviceExt devicelet : getNiagaraDeviceExts())
      try
      {
        devicelet.clientOpened();
      }
      catch(Exception e)
      {
        getLogger().log(Level.SEVERE, "clientOpened", e);
      }
  }

  /**
   * This callback is invoked whenever there is no longer an active client session.
   */
  public void clientClosed()
  {
    for (BINiagaraDeviceExt devicelet : getNiagaraDeviceExts())
      try
      {
        devicelet.clientClosed();
      }
      catch(Exception e)
      {
        getLogger().log(Level.SEVERE, "clientClosed", e);
      }
  }

  /**
   * This callback is invoked whenever there is new active server session.
   */
  public void serverOpened()
  {
    for (BINiagaraDeviceExt devicelet : getNiagaraDeviceExts())
      try
      {
        devicelet.serverOpened();
      }
      catch(Exception e)
      {
        getLogger().log(Level.SEVERE, "serverOpened", e);
      }
  }


  /**
   * This callback is invoked whenever there is no longer an active server session.
   */
  public void serverClosed()
  {
    for (BINiagaraDeviceExt devicelet : getNiagaraDeviceExts())
      try
      {
        devicelet.serverClosed();
      }
      catch(Exception e)
      {
        getLogger().log(Level.SEVERE, "serverClosed", e);
      }
  }

//////////////////////////////////////////////////////////////////
// Fox
//////////////////////////////////////////////////////////////////

  /**
   * Is some interest engaged?
   */
  @Override
  public boolean isEngaged(String interest)
  {
    return getClientConnection().isEngaged(toInterest(interest));
  }

  /**
   * Engage an interest.  If an error occurs then throw
   * exception immediately to caller.
   */
  @Override
  public void engageNoRetry(String interest)
    throws Exception
  {
    getClientConnection().engageNoRetry(toInterest(interest));
  }

  /**
   * Engage an interest.  If an error occurs then throw
   * exception immediately to caller.
   */
  @Override
  public void engageNoRetry(String interest, long failFastPeriod)
    throws Exception
  {
    getClientConnection().engageNoRetry(toInterest(interest), failFastPeriod);
  }

  /**
   * Engage an interest, retrying on failure.
   */
  @Override
  public void engageRetry(String interest)
    throws Exception
  {
    getClientConnection().engageRetry(toInterest(interest));
  }

  /**
   * Disengage an interest.
   */
  @Override
  public void disengage(String interest)
  {
    getClientConnection().disengage(toInterest(interest));
  }

  /**
   * Invoke action on proxy point
   */
  @Override
  public BValue invokeAction(BOrd componentOrd, String actionName, BValue arg) throws Exception
  {
    // Routes the action over the point channel of the client connection, addressing the target by
    // its encoded ord string.
    BPointChannel pointChannel =
      (BPointChannel)getClientConnection().getChannels().get("point", BPointChannel.TYPE);
    return pointChannel.invoke(componentOrd.encodeToString(), actionName, arg);
  }


  /**
   * Convenience for <code>new BFoxClientConnection.StringInterest(s)</code>.
   */
  private BFoxClientConnection.Interest toInterest(String s)
  {
    return new BFoxClientConnection.StringInterest(s);
  }

  // server connection
  public BFoxServerConnection getServerConnection()
  {
    // Resolved lazily from the persisted ord, because after a restart only the ord survives; a
    // null ord gives null.
    if (serverConnection == null)
    {
      BOrd ord = getServerConnectionOrd();
      serverConnection = ord.isNull() ? null : (BFoxServerConnection)ord.get(this);
    }
    return serverConnection;
  }

  public void setServerConnection(BFoxServerConnection value)
  {
    // Detaches from the previous server connection before switching, so stale connections stop
    // calling back into this station.
    if (serverConnection != null) serverConnection.removeConnectionTarget(this);

    if (value == null)
    {
      serverConnection = null;
      setServerConnectionOrd(BOrd.NULL);
    }
    else
    {
      // The ord is stored before the field is set, so the persisted slot and the cached connection
      // always name the same object.
      setServerConnectionOrd(value.getHandleOrd());
      serverConnection = value;
      serverConnection.addConnectionTarget(this);
    }
  }

  // Only reconfigures while running; before start, started() applies bootstrap settings once the
  // component is live.
  private void configureFoxClientConnection()
  {
    if (!isRunning())
      return;
    configureFoxClientConnection(getClientConnection());
  }

  /**
   * Configure the Fox client. If bootstrap is enabled, configure
   * the socket factory with a transient exemption approver for this station.
   */
  public void configureFoxClientConnection(BFoxClientConnection clientConnection)
  {
    // With bootstrap on, the client gets a TLS socket factory whose exemption approver is
    // transient, so certificate exemptions accepted for this station can be dropped later. If the
    // factory is not both an ExemptionHandler and an SSLSocketFactory, the connection is left
    // unchanged.
    if(getBootstrap())
    {
      SocketFactory factory;
      try
      {
        factory = CertManagerFactory.getInstance().getClientSocketFactory(ClientTlsParameters.DEFAULT);
      }
      catch(Exception e)
      {
        // Failure to obtain the socket factory is rethrown unchecked, so callers such as started()
        // or property callbacks see it rather than having bootstrap silently ignored.
        throw new BajaRuntimeException(e);
      }

      if(factory instanceof ExemptionHandler && factory instanceof SSLSocketFactory)
      {
        // Setting the approver runs as a privileged action so it is not limited by the permissions
        // of whatever code triggered the reconfiguration.
        AccessController.doPrivileged(new PrivilegedAction<Void>()
        {
          @Override
          public Void run()
          {
            ((ExemptionHandler)factory).setExemptionApprover(new TransientExemptionApprover());
            return null;
          }
        });
        clientConnection.setSSLSocketFactory((SSLSocketFactory)factory);
      }
    }
    else
    {
      logger.fine(() -> String.format("Bootstrap has been turned off for station %s", getStationName()));
      // Turning bootstrap off clears the custom factory first, so later connects no longer use the
      // transient approver, and only then deletes the exemptions it left behind.
      clientConnection.setSSLSocketFactory(null);
      removeTransientExemption(clientConnection);
    }
  }

  /**
   * Remove any transient exemptions that were created for this station
   * passed in.
   *
   * @param clientConnection The client connection for this station.
   */
  private void removeTransientExemption(BFoxClientConnection clientConnection)
  {
    logger.fine(() -> String.format("Checking for transient exemptions for station %s",getStationName()));
    try
    {
      ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) () -> {
        return SecurityInitializer.getInstance().getSecurityInfoProvider();
      });

      ICoreExemptionStore exemptionStore = CoreCryptoManager.get(provider).getExemptionStore();
      BHost host = clientConnection.getRemoteHost();

      if (host != null)
      {
        String hostName = host.getHostname();
        ExemptionStoreUtil exemptionStoreUtil = new ExemptionStoreUtil(exemptionStore);
        // Deletes every exemption recorded for this host name; nothing is deleted when the
        // connection has no remote host yet.
        exemptionStoreUtil.deleteExemptionsForHostname(hostName, true);
      }
    }
    catch(Exception e)
    {
      // Failure is logged and swallowed, so turning bootstrap off still completes even if stale
      // exemptions remain.
      logger.log(Level.SEVERE, "bootstrap mode was turned off for station " + getStationName()
                                 + " but failed to remove transient exemptions", e);
    }
  }

//////////////////////////////////////////////////////////////////
// Component Hooks
//////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    DefaultNiagaraVirtualStationAdapter stationAdapter = new DefaultNiagaraVirtualStationAdapter(this);
    getVirtual().setStationAdapter(stationAdapter);
    getVirtual().setCommsAdapter(new FoxNiagaraVirtualCommsAdapter(getClientConnection(), stationAdapter));

    // register a persistent server connection for this station
    BFoxService foxService = (BFoxService)Sys.getService(BFoxService.TYPE);
    // Each station registers a persistent server connection named "Station_" plus its component
    // name, so renaming the component changes that name.
    setServerConnection(foxService.makePersistentServerConnection("Station_" + getStationName()));

    // Configure client connection for bootstrap mode
    if (getBootstrap())
    {
      configureFoxClientConnection();
    }
  }

  // Besides reacting to the bootstrap slot, any added property may be a new devicelet, so the
  // extension cache is cleared.
  public void added(Property property, Context cx)
  {
    if(BOOTSTRAP_PROPERTY.equals(property.getName()))
    {
      configureFoxClientConnection();
    }

    synchronized(this)
    {
      exts = null;
    }
  }

  /**
   * Override of the removed callback to figure out whether the
   * bootstrap flag has been dropped or not.
   *
   * @param property Property that was removed from the Component.
   * @param oldValue Value of the property for the component before it was removed.
   * @param context  Context (possible null).
   */
  public void removed(Property property, BValue oldValue, Context context)
  {
    // The bootstrap slot disappearing means bootstrap was switched off, so the client is
    // reconfigured to drop the socket factory and exemptions.
    if(BOOTSTRAP_PROPERTY.equals(property.getName()))
    {
      configureFoxClientConnection();
    }
  }

  public void removed(Property property, Context cx)
  {
    synchronized(this)
    {
      exts = null;
    }
  }

  @Override
  public void changed(Property property, Context context)
  {
    // A replaced clientConnection value is a fresh object that does not yet know this station, so
    // it must be re-registered as a target, as the constructor does for the default value.
    if(property == clientConnection)
    {
      getClientConnection().addConnectionTarget(this);
      if (isRunning())
      {
        configureFoxClientConnection();
      }
    }

    if (isRunning())
    {
      if(BOOTSTRAP_PROPERTY.equals(property.getName()))
      {
        configureFoxClientConnection();
      }

      // The virtual extension tracks device status and the virtualsEnabled flag only while
      // running.
      if (property == status)
        getVirtual().deviceStatusChanged();
      else if (property == virtualsEnabled)
        getVirtual().refresh();
    }
  }

//////////////////////////////////////////////////////////////////
// Ping
//////////////////////////////////////////////////////////////////

  protected IFuture postPing()
  {
    // pingActive, guarded by pingInterest, allows at most one ping in flight; an overlapping
    // request returns null instead of queueing a second invocation.
    synchronized(pingInterest)
    {
      if (!pingActive)
      {
        pingActive = true;
        return postAsync(new Invocation(this, ping, null, null));
      }
      return null;
    }
  }

  public void doPing()
  {
    try
    {
      BFoxClientConnection conn = getClientConnection();

      // the connection authenticates itself for the ping
      conn.setAuthenticationClient(conn);

      // A connection that is already up counts as a successful ping without waiting for the engage
      // below.
      if(getClientConnection().isConnected())
      {
        pingOk();
      }

      try
      {
        // Engaging with period 0 forces a connect attempt whose errors are ignored here. The
        // disengage in finally releases the interest so the ping never keeps the connection open.
        conn.engageNoRetry(pingInterest, 0);
      }
      catch(Exception e)
      {
      }
      finally
      {
        conn.disengage(pingInterest);
      }
    }
    finally
    {
      // Always cleared, even if the ping throws, otherwise postPing would refuse every later ping.
      synchronized(pingInterest)
      {
        pingActive = false;
      }
    }
  }

//////////////////////////////////////////////////////////////////
// Inner classes
//////////////////////////////////////////////////////////////////

  static class PingInterest
    implements BFoxClientConnection.Interest
  {
    @Override
    public String toString() { return "PingInterest"; }
  }

//////////////////////////////////////////////////////////////////
// Support for BIPollableHistorySource
//////////////////////////////////////////////////////////////////

  public final boolean historyPollingEnabled()
  {
    // This station is never a polled history source, so subscription changes are ignored and the
    // count stays 0.
    return false;
  }

  public final int updateHistorySubscriptionCount(int change)
  {
    return 0;
  }

//////////////////////////////////////////////////////////////////
// BINiagaraPointContainer
//////////////////////////////////////////////////////////////////

  @Override
  public List<BNiagaraProxyExt> getDescendantNiagaraProxyExts()
  {
    return getPoints().getDescendantNiagaraProxyExts();
  }

  public BOrd doForceUpdateNiagaraProxyPoints(Context cx)
  {
    return new BForceUpdateNiagaraPointsJob(this).submit(cx);
  }

//////////////////////////////////////////////////////////////////
// quasi-private
//////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon()
  {
    // The icon gets a lock badge whenever the client connection uses foxs, matching getScheme().
    if (getClientConnection().getUseFoxs()) return secureIcon;
    else return icon;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  
  final BFoxClientConnection.Interest pingInterest = new PingInterest();
  // The bootstrap flag is a dynamic slot named by this string, not a frozen property, so its
  // presence is what signals bootstrap mode; added, removed and changed callbacks all match on
  // this name to reconfigure the Fox client.
  private static final String BOOTSTRAP_PROPERTY = "bootstrap";
  private static final Lexicon LEX = Lexicon.make("niagaraDriver");

  BFoxServerConnection serverConnection = null;
  boolean pingActive;
  BINiagaraDeviceExt[] exts;
  public static final BIcon secureIcon =
          BIcon.make(BIcon.std("device.png"), BIcon.std("badges/lock.png"));

  ///////////////////////////////////////////////////////////////
  // Class
  ///////////////////////////////////////////////////////////////
  private static final Logger logger = Logger.getLogger("niagaraDriver");
}
