/*
 * Runs provisioning as a service that lives under a Niagara network. When it starts, it enables
 * the provisioning extension types as mix-ins in the component space. When the service starts, it
 * refuses to run alongside a ProvisioningService, requires a BatchJobService, and waits for that
 * service to start. It then registers the provisioning Fox channel, refreshes status and starts
 * the software container on another thread. The whenServiceStarted future reports how that startup
 * ended. Any change in its own status is pushed to the platform connections and provisioning
 * station extensions of every device in the network.
 */
package com.tridium.provisioningNiagara;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.bootstrap.BDeviceBootstrapExt;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;
import com.tridium.provisioningNiagara.station.BStationPollScheduler;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.provisioningNiagara.template.BTemplateStationExt;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.fox.BFoxProxySession;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.units.BUnit;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "software",
    type = "provisioningNiagara:SoftwareContainer",
    defaultValue = "new BSoftwareContainer()",
    flags = 3
  ),
  @NiagaraProperty(
    name = "licenses",
    type = "provisioningNiagara:SupervisorLicenses",
    defaultValue = "new BSupervisorLicenses()",
    flags = 1
  ),
  @NiagaraProperty(
    name = "pollScheduler",
    type = "provisioningNiagara:StationPollScheduler",
    defaultValue = "new BStationPollScheduler()"
  ),
  @NiagaraProperty(
    name = "deviceRebootTimeout",
    type = "int",
    defaultValue = "600",
    facets = {@Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"second\")"), @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}
  ),
  @NiagaraProperty(
    name = "stationShutdownTimeout",
    type = "int",
    defaultValue = "180",
    facets = {@Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"second\")"), @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}
  ),
  @NiagaraProperty(
    name = "connectTimeout",
    type = "int",
    defaultValue = "60000",
    facets = {@Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")"), @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}
  ),
  @NiagaraProperty(
    name = "socketTimeout",
    type = "int",
    defaultValue = "5000",
    facets = {@Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")"), @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}
  )
})
public class BProvisioningNiagaraNetworkExt extends BAbstractService {

  //region Properties
  public static final Property software = newProperty(3, new BSoftwareContainer(), null);

  // Holds the software container; its serviceStarted and serviceStopped callbacks are driven from
  // this service's matching callbacks.
  public BSoftwareContainer getSoftware() {
    return (BSoftwareContainer) get(software);
  }

  public void setSoftware(BSoftwareContainer v) {
    set(software, v, null);
  }

  public static final Property licenses = newProperty(1, new BSupervisorLicenses(), null);

  public BSupervisorLicenses getLicenses() {
    return (BSupervisorLicenses) get(licenses);
  }

  public void setLicenses(BSupervisorLicenses v) {
    set(licenses, v, null);
  }

  // Holds the poll scheduler as a child with no property flags, unlike software and licenses.
  public static final Property pollScheduler = newProperty(0, new BStationPollScheduler(), null);

  public BStationPollScheduler getPollScheduler() {
    return (BStationPollScheduler) get(pollScheduler);
  }

  public void setPollScheduler(BStationPollScheduler v) {
    set(pollScheduler, v, null);
  }

  // The facets nest make calls to merge units, min and max; the default of 600 seconds allows ten
  // minutes for a device reboot, and negative values fall below the declared minimum.
  public static final Property deviceRebootTimeout = newProperty(0, 600, BFacets.make(BFacets.make(BFacets.make("units", BUnit.getUnit("second")), BFacets.make("min", 0)), BFacets.make("max", Integer.MAX_VALUE)));

  public int getDeviceRebootTimeout() {
    return getInt(deviceRebootTimeout);
  }

  public void setDeviceRebootTimeout(int v) {
    setInt(deviceRebootTimeout, v, null);
  }

  // The default of 180 seconds gives a station three minutes to shut down.
  public static final Property stationShutdownTimeout = newProperty(0, 180, BFacets.make(BFacets.make(BFacets.make("units", BUnit.getUnit("second")), BFacets.make("min", 0)), BFacets.make("max", Integer.MAX_VALUE)));

  public int getStationShutdownTimeout() {
    return getInt(stationShutdownTimeout);
  }

  public void setStationShutdownTimeout(int v) {
    setInt(stationShutdownTimeout, v, null);
  }

  // Unlike the two timeouts above, this one is in milliseconds: 60000 ms is 60 seconds.
  public static final Property connectTimeout = newProperty(0, 60000, BFacets.make(BFacets.make(BFacets.make("units", BUnit.getUnit("millisecond")), BFacets.make("min", 0)), BFacets.make("max", Integer.MAX_VALUE)));

  public int getConnectTimeout() {
    return getInt(connectTimeout);
  }

  public void setConnectTimeout(int v) {
    setInt(connectTimeout, v, null);
  }

  // The default of 5000 ms is a five-second socket timeout.
  public static final Property socketTimeout = newProperty(0, 5000, BFacets.make(BFacets.make(BFacets.make("units", BUnit.getUnit("millisecond")), BFacets.make("min", 0)), BFacets.make("max", Integer.MAX_VALUE)));

  public int getSocketTimeout() {
    return getInt(socketTimeout);
  }

  public void setSocketTimeout(int v) {
    setInt(socketTimeout, v, null);
  }
  //endregion Properties

  //region Type
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BProvisioningNiagaraNetworkExt.class);
  //endregion Type

  public BNiagaraNetwork getNetwork() {
    // The cast relies on isParentLegal, which accepts only a BNiagaraNetwork parent.
    return (BNiagaraNetwork) getParent();
  }

  @Override
  public boolean isParentLegal(BComponent parent) {
    return parent instanceof BNiagaraNetwork;
  }

  @Override
  public void changed(Property property, Context context) {
    // Property edits made while the service is not running, such as during loading, are ignored.
    if (!isRunning()) return;

    // Toggling enabled is the only change that recomputes status, which may in turn cascade to the
    // device extensions.
    if (property == enabled) {
      updateStatus();
    }
  }

  @Override
  public Type[] getServiceTypes() {
    return serviceTypes;
  }

  @Override
  public void started() {
    logger.fine("Enabling provisioning mix-ins");
    long startTimeMS = Clock.ticks();
    BComponentSpace space = getComponentSpace();
    // Each provisioning extension type must be enabled as a mix-in here before instances of it can
    // be attached as mix-ins in this space.
    space.enableMixIn(BPlatformConnection.TYPE);
    space.enableMixIn(BStationProxy.TYPE);
    space.enableMixIn(BSoftwareStationExt.TYPE);
    space.enableMixIn(BBackupStationExt.TYPE);
    space.enableMixIn(BLicenseStationExt.TYPE);
    space.enableMixIn(BTemplateStationExt.TYPE);
    space.enableMixIn(BDeviceBootstrapExt.TYPE);
    logger.fine(() -> String.format("Provisioning mix-ins enabled in %dms",
      Clock.ticks() - startTimeMS));
  }

  @Override
  public void serviceStarted() {
    // The log message and start time are taken before the guard, so a repeated call still logs but
    // does nothing else.
    logger.fine("Initializing provisioning service");
    final long startTimeMS = Clock.ticks();
    // The flag makes this run once per start; serviceStopped clears it so that a later start runs
    // the setup again.
    if (serviceStarted) return;
    serviceStarted = true;
    try {
      // If this lookup succeeds, a ProvisioningService is present, and the two must not coexist on
      // one station.
      Sys.getService(Sys.getType("provisioning:ProvisioningService"));
      configFail("Cannot have ProvisioningService and ProvisioningNiagaraNetworkExt on the same station");

      // In the conflict case the future completes normally with null, and the rest of startup is
      // skipped.
      whenServiceStarted().complete(null);
      return;
    } catch (TypeNotFoundException | ModuleNotFoundException | ServiceNotFoundException snfe) {}

    // backupSchedule is looked up by name as a dynamic property; its presence only produces a
    // warning and changes nothing else.
    if (getProperty("backupSchedule") != null) {
      Logger.getLogger("provisioningNiagara")
        .warning("ProvisioningNiagaraNetworkExt backup schedule is deprecated, and will not trigger backups");
    }

    try {
      Sys.getService(Sys.getType("batchJob:BatchJobService"));
    }
    catch (ServiceNotFoundException snfe) {
      // Without a BatchJobService the service is flagged with a config fault and its future fails
      // with the lookup exception.
      configFail("ProvisioningNiagaraNetworkExt requires that a BatchJobService be installed");
      whenServiceStarted().completeExceptionally(snfe);
      return;
    }

    BBatchJobService batch = (BBatchJobService) Sys.getService(Sys.getType("batchJob:BatchJobService"));
    // If the batch job service fails to start, the failure is copied to this service's future,
    // flagged and logged; the handler then returns null.
    batch.whenServiceStarted().exceptionally(
      e -> {
        whenServiceStarted().completeExceptionally(e);
        configFail("ProvisioningNiagaraNetworkExt startup FAILED: BatchJobService not started successfully");
        Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "BatchJobService not started successfully", e);
        return null;
      }
    ).thenApplyAsync(ignored -> {
      try {

        // Register the provisioning fox channel.
        if (BFoxChannelRegistry.getPrototype().get("niagaraProv") == null) {
          BFoxChannelRegistry.getPrototype().add("niagaraProv", new BNiagaraProvisioningChannel());
        }

        updateStatus();

        // Service callback.
        getSoftware().serviceStarted();

        whenServiceStarted().complete(null);
        Logger.getLogger("provisioningNiagara").log(Level.INFO, "Provisioning Network Extension Startup Complete");
      }
      catch (Throwable e) {
        configFail("ProvisioningNiagaraNetworkExt startup FAILED");
        Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "ProvisioningNiagaraNetworkExt startup FAILED", e);
        whenServiceStarted().completeExceptionally(e);
      }
      return null;
    });

    // The time reported here covers only the synchronous part; the async setup may still be
    // running.
    logger.fine(() -> String.format("Provisioning service initialized in %dms",
      Clock.ticks() - startTimeMS));
  }

  @Override
  public void serviceStopped() {
    // Clearing the flag lets the next serviceStarted call run its setup again.
    serviceStarted = false;
    getSoftware().serviceStopped();
  }

  @Override
  public final Feature getLicenseFeature() {
    // The feature looked up has vendor "tridium" and name "provisioning".
    return Sys.getLicenseManager().getFeature("tridium", "provisioning");
  }

  @Override
  public boolean completesStarted() {
    // Returning true makes start-up completion depend on the whenServiceStarted future, which the
    // async setup completes.
    return true;
  }

  @Override
  public CompletableFuture<Void> whenServiceStarted()
  {
    return whenServiceStarted;
  }

  @Override
  public void updateStatus() {
    // Comparing the status bits before and after limits the device-wide update to real changes;
    // for example, disabling the service changes the bits once, and a second update with nothing
    // new changes nothing.
    int oldStatus = getStatus().getBits();
    super.updateStatus();
    int newStatus = getStatus().getBits();

    // When our status changes, the provisioning extensions update theirs too.
    if (oldStatus != newStatus) {
      updateStatusForAllProvisioningExtensions();
    }
  }

  /**
   * Ask all Platform Connections and Provisioning Station Exts to update their statuses.
   */
  private void updateStatusForAllProvisioningExtensions() {
    BNiagaraNetwork nn = null;
    try {
      // The network is fetched as a service rather than through getNetwork; if none is registered,
      // the method returns quietly.
      nn = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    } catch (ServiceNotFoundException ignored) {
    }
    if (nn == null) return;

    for (BDevice device : nn.getDevices()) {
      for (BDeviceExt ext : device.getDeviceExts()) {
        if (ext instanceof BPlatformConnection || ext instanceof BProvisioningStationExt) {
          // A failure in one extension is printed and skipped, so the remaining extensions are
          // still updated.
          try {
            ext.updateStatus();
          }
          catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Get a Fox session for a station.
   */
  public static BFoxProxySession getFoxProxySession(BNiagaraStation station)
  {
    BFoxClientConnection clientConnection = station.getClientConnection();
    // Each call builds a new proxy session from the station's remote host and from the client
    // connection's port, foxs flag and credentials.
    BFoxSession session = (BFoxSession)BFoxProxySession.make(station.getRemoteHost(), clientConnection.getPort(), clientConnection.getUseFoxs(), clientConnection.getCredentials());
    station.configureFoxClientConnection(session.getConnection());
    // The session's own connection is set as its authentication client, after the station has
    // configured that connection.
    session.getConnection().setAuthenticationClient(session.getConnection());
    return session;
  }

  /**
   * Lazily creates the registry on the session's provisioning channel.
   */
  public ProvisioningRegistry getInstallableRegistry() {
    // The registry is built on the first call and reused after that; it is bound to the
    // niagaraProv channel of the connection at that time.
    if (installableRegistry == null) {
      BFoxSession session = (BFoxSession) getSession();
      // The lookup uses the channel name registered in serviceStarted, and the cast assumes the
      // session is a BFoxSession.
      BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel) session.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
      installableRegistry = new ProvisioningRegistry(channel);
    }
    return installableRegistry;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }


  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final Type[] serviceTypes = { BProvisioningNiagaraNetworkExt.TYPE };
  private static final BIcon icon = BIcon.std("provisioning.png");
  // Stays null until getInstallableRegistry is first called.
  private ProvisioningRegistry installableRegistry = null;
  private boolean serviceStarted = false;
  // One future serves the whole life of this instance; serviceStarted completes it normally or
  // exceptionally.
  private CompletableFuture<Void> whenServiceStarted = new CompletableFuture<>();

  // Logger
  private static final Logger logger = Logger.getLogger("provisioningNiagara");

}
