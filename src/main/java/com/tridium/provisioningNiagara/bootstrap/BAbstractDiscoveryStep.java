/*
 * Serves as a base for network job steps that match devices found on the network to configured
 * Niagara stations and rewrite their connection settings. A subclass passes in its discovered
 * records and an adapter to DeviceInfo. updateConnectionInfo indexes these by station name and by
 * host id, then resolves each station, preferring a host id match when the station's bootstrap
 * extension sets one and falling back to a name match. It copies fox port, address, foxs and
 * platform settings that differ. Every discovery, match, change and miss goes through logResult to
 * both the logger and the step details.
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.BPlatformConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractDiscoveryStep extends BNetworkJobStep implements BIPrivilegedDeviceJobStep

{

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractDiscoveryStep.class);

  /**
   * Every device must be a BNiagaraStation carrying a BDeviceBootstrapExt mixin, since both are
   * used without checks.
   */
  protected <T> void updateConnectionInfo(BNetworkStepDetails details, BDevice[] devices, Collection<T> discoveredDevices,
                                          Function<T, DeviceInfo> deviceInfoAdapter)
  {
    Map<String, DeviceInfo> devicesByName = new HashMap<>();
    Map<String, DeviceInfo> devicesByHostId = new HashMap<>();
    indexDiscoveredDevices(details, discoveredDevices, deviceInfoAdapter, devicesByName, devicesByHostId);

    // The loop does not stop at a miss, so every matched station is still updated. Example: of
    // three stations, two match and are updated, yet the step still completes as failed.
    boolean missingStation = false;

    for (BDevice device : devices)
    {
      if (!updateStation(details, devicesByName, devicesByHostId, (BNiagaraStation)device))
      {
        missingStation = true;
      }
    }

    if (missingStation)
    {
      details.complete(BJobState.failed);
    }
    else
    {
      details.success();
    }
  }

  private <T> void indexDiscoveredDevices(BNetworkStepDetails details, Collection<T> devices, Function<T, DeviceInfo> deviceAdapter,
    Map<String, DeviceInfo> devicesByName, Map<String, DeviceInfo> devicesByHostId)
  {
    for (T device : devices)
    {
      logger.fine(device.toString());
      DeviceInfo deviceInfo = deviceAdapter.apply(device);

      // The fox port is turned into a string because the lexicon arguments are String varargs.
      logResult(details::vaMessage, logger::info,
        "AbstractDiscoveryStep.discoveredDevice",
        deviceInfo.getStationName(), deviceInfo.getHostName(), Integer.toString(deviceInfo.getFoxPort()),
        deviceInfo.getHostId());

      // A record with an empty name or host id is not indexed under that key. Two records with the
      // same key leave only the later one in the map.
      if (!deviceInfo.getStationName().equals(""))
      {
        devicesByName.put(deviceInfo.getStationName(), deviceInfo);
      }

      if (!deviceInfo.getHostId().equals(""))
      {
        devicesByHostId.put(deviceInfo.getHostId(), deviceInfo);
      }
    }
  }

  private boolean updateStation(BNetworkStepDetails details,
                                Map<String, DeviceInfo> devicesByName,
                                Map<String, DeviceInfo> devicesByHostId,
                                BNiagaraStation station)
  {
    logger.finest(() -> String.format("Processing station: %s", station.getStationName()));

    BDeviceBootstrapExt bootstrapDeviceExt = (BDeviceBootstrapExt)station.getMixIn(BDeviceBootstrapExt.TYPE);
    DeviceInfo deviceInfo = null;

    // if set, the target host id takes priority over matching by name.
    if (!"".equals(bootstrapDeviceExt.getTargetHostId().trim()))
    {
      logger.finest(() -> String.format("Looking for match for host id: %s",
        bootstrapDeviceExt.getTargetHostId()));

      // A host id made only of whitespace counts as unset. A set value is looked up as stored,
      // untrimmed.
      deviceInfo = devicesByHostId.get(bootstrapDeviceExt.getTargetHostId());
      if (deviceInfo != null)
      {
        logResult(details::vaSuccess, logger::info,
          "AbstractDiscoveryStep.hostIdMatchFound",
          station.getStationName(), deviceInfo.getStationName(), bootstrapDeviceExt.getTargetHostId());
      }
    }
    else
    {
      logger.finest(() -> String.format("Station %s has no host id set", station.getStationName()));
    }

    // This fallback runs both when no host id is set and when a set host id found no record.
    // Example: target host id X is not discovered but the station's name is, so the station is
    // matched by name.
    if (deviceInfo == null)
    {
      logger.finest(() -> String.format("Looking for match for station name: %s", station.getStationName()));
      deviceInfo = devicesByName.get(station.getStationName());

      if (deviceInfo != null)
      {
        logResult(details::vaSuccess, logger::info,
          "AbstractDiscoveryStep.nameMatchFound", station.getStationName(), deviceInfo.getHostId());
      }
    }

    if (deviceInfo == null)
    {
      logResult(details::vaFailed, logger::info,
        "AbstractDiscoveryStep.noMatchFound",
        station.getStationName());
    }
    else
    {
      updateConnection(details, station, deviceInfo);
    }

    // Returns true only when a record was found, which means its connection settings were applied.
    return deviceInfo != null;
  }

  private void updateConnection(BNetworkStepDetails details, BNiagaraStation station, DeviceInfo deviceInfo)
  {
    logger.fine(() -> String.format("Updating connection info for station %s", station.getStationName()));

    BFoxClientConnection connection = station.getClientConnection();

    updateIfChanged(details, station.getStationName(), "Station Port", connection::setPort, connection.getPort(), deviceInfo.getFoxPort());

    // The address is always rebuilt as an ip ord from the discovered host name. It is set only
    // when it differs from the station's current address.
    BOrd address = BOrd.make("ip:" + deviceInfo.getHostName());
    updateIfChanged(details, station.getStationName(), "Address", station::setAddress, station.getAddress(), address);

    updateIfChanged(details, station.getStationName(), "Use Foxs", connection::setUseFoxs, connection.getUseFoxs(), deviceInfo.getUseFoxs());

    BPlatformConnection platformConnection = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);

    // Without the platform connection mixin only the fox settings change and a warning is logged,
    // yet the station still counts as matched.
    if (platformConnection != null)
    {
      updateIfChanged(details, station.getStationName(),
        "Use Secure Platform Connection", platformConnection::setSecure, platformConnection.getSecure(), deviceInfo.getUsePlatforms());
      updateIfChanged(details, station.getStationName(), "Platform Connection Port", platformConnection::setPort, platformConnection.getPort(), deviceInfo.getPlatformPort());
    }
    else
    {
      logger.warning(() -> String.format(
        "No platform connection was found for station %s. Unable to update platform connection settings.",
        station.getStationName()));
    }
  }

  private <T> void updateIfChanged(BNetworkStepDetails details, String stationName,
                               String propertyName, Consumer<T> setter, T currentValue, T newValue)
  {
    // A null new value leaves the setting untouched. An equal value makes no setter call and no
    // log entry, so only real changes are recorded, with both the old and new value.
    if ((newValue != null) && !currentValue.equals(newValue))
    {
      setter.accept(newValue);
      logResult(details::vaSuccess, logger::info,
        "AbstractDiscoveryStep.connectionUpdated",
        stationName, propertyName, currentValue.toString(), newValue.toString());
    }
  }

  protected void logResult(BiConsumer<String, String[]> detailsFunction, Consumer<Supplier<String>> logFunction,
                           String lexKey, String... args)
  {
    // The logger gets a supplier, so the lexicon text is built only if the level is loggable. The
    // details get the raw key and arguments.
    logFunction.accept(() -> getLexicon().getText(lexKey, (Object[])args));
    detailsFunction.accept(lexKey, args);
  }

  private static final Logger logger = Logger.getLogger(BAbstractDiscoveryStep.class.getName());
}
