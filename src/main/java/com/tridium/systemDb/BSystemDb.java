package com.tridium.systemDb;

import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.station.BStationScheme;
import com.tridium.util.ArrayUtil;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.neql.BNeqlScheme;
import javax.baja.neql.NeqlQuery;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BIQueryHandler;
import javax.baja.query.BQueryScheme;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BIStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.user.BUser;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.CloseableIterator;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * The base class for building System Database implementations. A System Database is responsible
 * for indexing Entities from the local station along with other stations.
 */
@NiagaraType
@NiagaraActions({
   @NiagaraAction(
      name = "startDatabase",
      flags = 16
   ),
   @NiagaraAction(
      name = "stopDatabase",
      flags = 16
   ),
   @NiagaraAction(
      name = "deleteStationRecords",
      flags = 128,
      parameterType = "BString",
      defaultValue = "BString.make(\"\")",
      returnType = "BOrd"
   ),
   @NiagaraAction(
      name = "deleteAllRecords",
      flags = 128,
      returnType = "BOrd"
   )
}
)
public abstract class BSystemDb extends BComponent implements BIRestrictedComponent, BIQueryHandler
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

  ////////////////////////////////////////////////////////////////
  // Method: startDatabase
  ////////////////////////////////////////////////////////////////

  public void startDatabase()
  {
    invoke(startDatabase, null, null);
  }
  public static final Action startDatabase = newAction(16, null);

  ////////////////////////////////////////////////////////////////
  // Method: stopDatabase
  ////////////////////////////////////////////////////////////////

  public void stopDatabase()
  {
    invoke(stopDatabase, null, null);
  }
  public static final Action stopDatabase = newAction(16, null);

  ////////////////////////////////////////////////////////////////
  // Method: deleteStationRecords
  ////////////////////////////////////////////////////////////////

  public BOrd deleteStationRecords(BString stationNames)
  {
    return (BOrd)invoke(deleteStationRecords, stationNames, null);
  }
  public static final Action deleteStationRecords = newAction(128, BString.make(""),null);

  ////////////////////////////////////////////////////////////////
  // Method: deleteAllRecords
  ////////////////////////////////////////////////////////////////

  public BOrd deleteAllRecords()
  {
    return (BOrd)invoke(deleteAllRecords, null, null);
  }
  public static final Action deleteAllRecords = newAction(128, null);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Create a connection used for making database requests.
   *
   * @throws Exception if the Connection could not be opened.
   */
  public abstract SystemDbConnection makeConnection(Context cx)
    throws Exception;

  /**
   * Impls should provide their own means of initializing the Database Server.
   * <p>
   * For example:
   * <li> when using an embedded DB Server, they may want to create the underlying DB on the first start.
   * <li> when using a standalone DB Server, they may want an exception thrown if the server is unavailable.
   *
   * @throws Exception if the underlying DB Server could not be initialized.
   */
  protected abstract void initializeDbServer()
          throws Exception;

  /**
   * Shut down the DB server.
   *
   * @throws Exception if the underlying DB Server could not be shut down.
   */
  protected abstract void shutdownDbServer()
          throws Exception;

  /**
   * Is the DB server running?
   *
   * @throws UnsupportedOperationException if the DB implementation doesn't support querying the state of the DB server.
   */
  protected abstract boolean isDbServerRunning()
          throws UnsupportedOperationException;

  public static final Type TYPE = Sys.loadType(BSystemDb.class);

  public final void doStartDatabase()
    throws Exception
  {
    // The start is skipped without an error when the service is disabled, the license has failed,
    // or the server is already running.
    if (getSystemDbService().isDisabled() || isFatalFault() || isDbServerRunning()) {
      return;
    }

    try {
      initializeDbServer();
      // The service is marked as pinged and its fault cause is cleared only after the server has
      // started. A failure leaves the previous state for handleDbFailure to report.
      getSystemDbService().pingOk();
      getSystemDbService().setFaultCause("");
      // The purge check is queued after a successful start so that it runs against a live
      // database.
      purgeUnlicensedDatabaseRecords();
    } catch (Exception e) {
      getSystemDbService().handleDbFailure(e, BSystemDbService.START_FAIL, false);
      throw e;
    }
  }

  public final void doStopDatabase()
    throws Exception
  {
    try {
      // The wait is done only while the server is running; if the server is already down, the
      // purge check cannot finish anyway.
      if (isDbServerRunning() && !purgeCheckComplete.get()) {
        LOGGER.info(() -> "Waiting for purge check to complete before stopping System Database...");
        long startTicks = Clock.ticks();
        // Polls once a second for up to 30,000 ticks, so a stop can be delayed about 30 seconds
        // while a purge task is still running.
        while (!purgeCheckComplete.get() && Clock.ticks() - startTicks < 30_000) { // wait up to 30 seconds if necessary
          Thread.sleep(TimeUnit.SECONDS.toMillis(1));
        }
        LOGGER.info(() -> "Finished wait for purge check; proceeding to stop System Database.");
      }

      shutdownDbServer();
      // After a fatal fault, the fault cause and health set by the license check are left
      // unchanged, so a stop does not clear them.
      if (!isFatalFault()) {
        getSystemDbService().setFaultCause("");
        if (!getSystemDbService().isDisabled()) {
          getSystemDbService().getHealth().setDown(true);
          getSystemDbService().updateStatus();
        }
      }
    } catch (Exception e) {
      if (!isFatalFault()) {
        if (!getSystemDbService().isDisabled()) {
          getSystemDbService().getHealth().setDown(true);
          getSystemDbService().updateStatus();
        }
        getSystemDbService().handleDbFailure(e, BSystemDbService.STOP_FAIL, false);
      }
      // The failure is recorded on the service and then rethrown, so the caller of the action
      // still sees it.
      throw e;
    }
  }

  /**
   * Returns whether the system is in a non-recoverable state. An example of such a state is
   * where an invalid license has been applied to the system.
   *
   * @return a boolean flag
   */
  public final boolean isFatalFault()
  {
    // Outside a station, for example in tools, no license check is made and the value is not
    // cached.
    if (!Sys.isStation()) {
      return false;
    }

    // The cached tri-state value is -1 while unchecked, 0 when licensed and 1 when faulted. Once
    // it is 0 or 1, the license is never checked again for this instance.
    int fatalFaultVal = fatalFault.get();

    if (fatalFaultVal < 0) {

      try {
        BSystemDbService systemDbService = getSystemDbService();
        // A fatal fault on the parent service counts as a fatal fault here too, and checkLicense
        // is not called.
        if (systemDbService != null && systemDbService.isFatalFault()) {
          fatalFaultVal = 1;
        }
        else {
          try {
            checkLicense();
            fatalFaultVal = 0;
          }
          catch (Exception e) {
            fatalFaultVal = 1;
            LOGGER.log(Level.SEVERE, "Unlicensed: " + toPathString(), e);
            // configFail is only reported while the service is operational, so a faulted service
            // does not get its cause overwritten.
            if (systemDbService != null && systemDbService.isOperational()) {
              String msg = e instanceof BajaRuntimeException ?
                ((BajaRuntimeException)e).toString(null) : e.getLocalizedMessage();
              systemDbService.configFail(UNLICENSED_TYPE + ": " + msg);
            }
          }
        }
      }
      finally {
        // The value is stored in a finally block, so a thrown check still caches a result and
        // later calls do not repeat it.
        fatalFault.set(fatalFaultVal);
      }
    }

    return fatalFaultVal == 1;
  }

  /**
   * Validate the license of this System Database. Throws if it is not licensed.
   */
  protected void checkLicense()
  {
    // Subclasses should validate their license.
  }

  /**
   * If necessary, enqueues a task that will check the licensing limits of the System Database and
   * purge unlicensed station data if the stations in the database do not comply with the license.
   */
  void purgeUnlicensedDatabaseRecords()
  {
    // Runs only after the station has started, never for the inactive DB, and only until one check
    // has succeeded.
    if (Sys.isStationStarted() && !getType().is(BInactiveSystemDb.TYPE) && !purgeCheckComplete.get()) {

      // When every limit is unlimited, the purge task is skipped entirely and the check is marked
      // complete.
      if (isLicensedForUnlimitedStations()) {
        purgeCheckComplete.set(true);
        return;
      }

      getSystemDbService().connectQueue.enqueue(new PurgeUnlicensedTask(this));
    }
  }

  private static boolean isLicensedForUnlimitedStations()
  {
    try {
      Feature feature = Sys.getLicenseManager().getFeature("tridium", "systemIndex");
      feature.check();
      List<String> keysToCheckForUnlimited = Arrays.asList("station.limit", "edgeLite1_station.limit");
      // Any of these limits being zero, negative or unparseable means the license is not
      // unlimited. The two station limits must also equal Integer.MAX_VALUE.
      String[] keysToCheckForNonZero = { "local.entity.limit", "station.limit", "station.entity.limit", "edgeLite1_station.limit", "edgeLite1_station.entity.limit" };
      for (String key : keysToCheckForNonZero) {
        int limit = LicenseUtil.parseLimit(feature, key);
        if (limit <= 0) {
          return false;
        }
        if (keysToCheckForUnlimited.contains(key) && limit != Integer.MAX_VALUE) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e) {
      // Any failure to read or check the feature is treated as limited, so the purge task is
      // queued instead of skipped.
      return false;
    }
  }

  /**
   * Task that checks the unique {@code n:station} values found in the System Database against
   * the license and purges the Entities of stations that are not licensed.
   */
  private static class PurgeUnlicensedTask implements Runnable, ICoalesceable
  {

    private final BSystemDb systemDb;

    PurgeUnlicensedTask(BSystemDb systemDb)
    {
      this.systemDb = systemDb;
    }

    @Override
    public void run()
    {
      final long startTicks = Clock.ticks();
      LOGGER.fine(() -> "Starting purge check for unlicensed station Entities in the System Database...");

      Set<BDeviceExt> activeStationsFound = new HashSet<>();
      Set<BDeviceExt> inactiveStationsFound = new HashSet<>();
      // A TreeSet keeps the orphaned names sorted, so their warnings are logged in a stable order.
      Set<String>     orphanedStationsFound = new TreeSet<>();
      Set<String>     stationsToRemove = new HashSet<>();

      BAbstractService service = null;
      try {
        service = (BAbstractService)BOrd.make("service:systemIndex:SystemIndexService").get(systemDb);
      }
      catch (Exception ignore) {}
      // Lookup failures are swallowed and leave the service null. A null service makes every
      // station found be purged.
      BAbstractService systemIndexService = service;

      NiagaraNetwork network = null;
      try {
        network = (NiagaraNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(systemDb);
      }
      catch (Exception ignore) {}
      NiagaraNetwork niagaraNetwork = network;

      Id stationTagId = Id.newId("n:station");
      // The query asks for lightweight results with one Entity per distinct n:station tag value,
      // not one per record.
      OrdTarget target = OrdTarget.makeWithFacets(
              systemDb.getAbsoluteOrd().resolve(),
              BFacets.make(BSystemDb.LIGHTWEIGHT_QUERY_RESULTS_FACET_KEY, BBoolean.TRUE,
                      "distinctTag", BString.make("n:station")));
      // A value of -1 means the local limit has not been read yet. It is fetched at most once per
      // run, and any value of 0 or less is stored as 0.
      AtomicInteger localEntityLimit = new AtomicInteger(-1);
      AtomicBoolean hadFailure = new AtomicBoolean();

      // find all the different stations with entries in the SystemDB
      try (CloseableIterator<Entity> uniqueStationEntities = systemDb.query(target, new NeqlQuery("true"))) {
        uniqueStationEntities.forEachRemaining(entity -> entity.tags().get(stationTagId).ifPresent(stationTag -> {
          String stationName = null;
          try {
            stationName = stationTag.toString();
            if (stationName == null) {
              LOGGER.severe(() -> "Unexpectedly found a null station tag value during purge check");
              return;
            }

            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.fine("  System Database purge check is performing license check for discovered station '" + stationName + "'.");
            }

            // With no usable SystemIndexService, no license can be confirmed, so every station,
            // including the local one, is purged.
            if (systemIndexService == null || systemIndexService.isFatalFault()) {
              stationsToRemove.add(stationName);
              LOGGER.warning("The System Database will purge Entities from station '" + stationName + "' because the SystemIndexService is not available.");
              return;
            }

            // The local station is judged only by local.entity.limit and never goes into the
            // active, inactive or orphaned sets.
            if (stationName.equals(Sys.getStation().getStationName())) {

              // if the localEntityLimit hasn't been obtained yet, do that here
              if (localEntityLimit.get() < 0) {
                int limit = LicenseUtil.parseLimit(systemIndexService.getLicenseFeature(), "local.entity.limit");
                if (limit <= 0) {
                  localEntityLimit.set(0);
                }
                else {
                  localEntityLimit.set(limit);
                }
              }

              if (localEntityLimit.get() <= 0) {
                stationsToRemove.add(stationName);
                LOGGER.warning("The System Database will purge Entities from the local station '" + stationName + "' because local indexing is not licensed.");
              }
              return;
            }

            if (niagaraNetwork == null) {
              // without a Niagara network the station can't be correlated to a system indexer
              orphanedStationsFound.add(stationName);
              return;
            }

            BDevice station = (BDevice)niagaraNetwork.getStation(stationName);
            if (station == null) {
              // a station entry that can't be correlated to a station in the Niagara network
              orphanedStationsFound.add(stationName);
              return;
            }

            BDeviceExt systemIndexDeviceExt = null;
            try {
              // The ext is first looked up by its usual slot name. If that fails, the first device
              // ext of the indexer type is used.
              systemIndexDeviceExt = (BDeviceExt)station.get("niagaraSystemIndex_NiagaraSystemIndexDeviceExt");
              if (systemIndexDeviceExt == null) {
                Type systemIndexDeviceExtType = Sys.getType("niagaraSystemIndex:NiagaraSystemIndexDeviceExt");
                for (BDeviceExt deviceExt : station.getDeviceExts()) {
                  if (deviceExt.getType().is(systemIndexDeviceExtType)) {
                    systemIndexDeviceExt = deviceExt;
                    break;
                  }
                }
              }
            }
            catch (Exception e) {
              LOGGER.warning("Could not find a Niagara 'System Indexer' Device Ext for Niagara station '" + stationName + "'. Check the Niagara station's configuration.");
            }

            if (systemIndexDeviceExt == null) {
              // if we didn't find a system indexer for the station, consider it to be an orphaned
              // entry that we can't correlate a station to
              orphanedStationsFound.add(stationName);
            }
            else {
              // A station counts as inactive if it is disabled or faulted, or if its indexer ext
              // reports a disabled status. Either way it is still license-checked below.
              if (station.isDisabled() || station.isFatalFault() ||
                      systemIndexDeviceExt.getType().is(BIStatus.TYPE) && ((BIStatus)systemIndexDeviceExt).getStatus().isDisabled()) {
                // inactive Niagara station
                inactiveStationsFound.add(systemIndexDeviceExt);
              }
              else {
                // active Niagara station
                activeStationsFound.add(systemIndexDeviceExt);
              }
            }
          }
          catch (Exception e) {
            // the station is not purged; the failure keeps the purge check from being marked complete
            hadFailure.set(true);
            LOGGER.log(Level.SEVERE, "An unexpected error occurred during the purge check for station " + stationName, e);
          }
        }));
      } catch (Exception e) {
        // the failure keeps the purge check from being marked complete, so it can run again
        hadFailure.set(true);
        LOGGER.log(Level.SEVERE, "An unexpected error occurred during the purge check", e);
      }

      // check the activeStationsFound for ones that need to be removed from the db
      activeStationsFound.forEach(deviceExt -> {
        if (deviceExt.fw(501, null, null, null, null) != null) {
          String stationName = deviceExt.getDevice().getName();
          stationsToRemove.add(stationName);
          LOGGER.warning("The System Database will purge Entities from active station '" + stationName + "' because it is not licensed.");
        }
      });

      // check the inactiveStationsFound for ones that need to be removed from the db
      inactiveStationsFound.forEach(deviceExt -> {
        if (deviceExt.fw(501, null, null, null, null) != null) {
          String stationName = deviceExt.getDevice().getName();
          stationsToRemove.add(stationName);
          LOGGER.warning("The System Database will purge Entities from inactive station '" + stationName + "' because it is not licensed.");
        }
      });

      // check the orphanedStationsFound for ones that need to be removed from the db
      orphanedStationsFound.forEach(stationName -> {
        // Orphaned names are checked against station.limit on the service. A null result means
        // they are kept and only a warning is logged.
        if (systemIndexService.fw(501, "station.limit", stationName, null, null) != null) {
          stationsToRemove.add(stationName);
          LOGGER.warning("The System Database will purge Entities from station '" + stationName + "' because it is not licensed.");
        }
        else {
          LOGGER.warning("The System Database found Entities from an unknown station '" + stationName + "'. "
            + "These are likely orphaned Entities, so you may want to manually remove them from the System Database so that "
            + "they don't count against the systemIndex station.limit"
            + " license check on future restarts.");
        }
      });

      // finally, if we have stationsToRemove, attempt to delete them from the system db
      if (!stationsToRemove.isEmpty()) {
        try (SystemDbConnection connection = systemDb.makeConnection(null)) {
          String[] stationNames = stationsToRemove.toArray(new String[stationsToRemove.size()]);
          connection.removeStationEntities(stationNames);
          LOGGER.warning("Due to license limit violations, the System Database purged Entities from stations: " + ArrayUtil.join(stationNames, ", "));
        }
        catch (Exception ex) {
          hadFailure.set(true);
          LOGGER.log(Level.SEVERE, "An unexpected error occurred during the System Database license purge operation", ex);
        }
      }

      // if everything succeeded, then make a note of it and don't scan again
      if (!hadFailure.get()) {
        systemDb.purgeCheckComplete.set(true);
        LOGGER.fine(() -> "Successfully completed System Database purge check in " + (Clock.ticks() - startTicks) + " ms.");
      }
      else {
        LOGGER.fine(() -> "Completed System Database purge check with errors in " + (Clock.ticks() - startTicks) + " ms.");
      }
    }

    /**
     * The database is used as the key so that at most one pending purge task per database remains
     * on the queue.
     */
    @Override
    public Object getCoalesceKey()
    {
      return systemDb;
    }

    @Override
    public ICoalesceable coalesce(ICoalesceable c)
    {
      // When tasks coalesce, the newer task replaces the queued one; both carry the same database.
      return c;
    }

  }

  /**
   * Filters out {@link BIQueryHandler} and search provider agents if this component has a fatal
   * fault or is an inactive System Database.
   *
   * @see #isFatalFault()
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // A faulted or inactive DB hides its query and search agents. If the search type cannot be
    // loaded, the key is null, and only this filter depends on that value.
    if (isFatalFault() || getType().is(BInactiveSystemDb.TYPE)) {
      list = list.filter(info -> {
        TypeInfo agentType = info.getAgentType();
        return !agentType.is(BIQueryHandler.TYPE) && !agentType.is(SearchProviderHolder.searchProviderType);
      });
    }
    return list;
  }

  /**
   * If this component is running, has no fatal fault, the scope is valid and the scheme is NEQL,
   * returns {@code true}. Otherwise {@code false}.
   *
   * @see #getAgents(Context)
   * @see #isFatalFault()
   */
  @Override
  public boolean canHandle(OrdTarget scope, BQueryScheme scheme)
  {
    BObject obj = scope.get();
    // The && binds tighter than ||. A non-component Entity scope needs the lightweight facet,
    // while a component scope needs operator read on the target.
    boolean validScope = isRunning()
            && !isFatalFault()
            && obj != null
            && (obj instanceof BComponentSpace
            || (!obj.isComponent() && (obj instanceof Entity))
            && isBooleanFacetEnabled(scope, LIGHTWEIGHT_QUERY_RESULTS_FACET_KEY)
            || (obj.isComponent() && scope.getPermissionsForTarget().hasOperatorRead()));
    // Only NEQL queries are accepted, even when the scope is valid.
    return validScope && scheme.getId().equals(BNeqlScheme.INSTANCE.getId());
  }

  @Override
  public final CloseableIterator<Entity> query(OrdTarget scope, OrdQuery query)
  {
    if (isFatalFault()) {
      throw new LocalizableRuntimeException("systemDb", "systemDb.error.unavailable");
    }

    boolean useLightweightResults = isBooleanFacetEnabled(scope, LIGHTWEIGHT_QUERY_RESULTS_FACET_KEY);
    if (useLightweightResults) {
      // Lightweight results are not used when the scope already ends in a different query scheme.
      OrdQuery[] queries = scope.getOrdQueries();
      int len = queries.length;
      if (len > 0) {
        String lastScheme = queries[len - 1].getScheme();
        boolean lastSchemeIsQuery = false;
        try {
          lastSchemeIsQuery = "bql".equals(lastScheme) ||
                  BOrdScheme.lookup(lastScheme).getType().is(BQueryScheme.TYPE);
        }
        catch (Exception ignore) {}
        if (lastSchemeIsQuery && !lastScheme.equals(query.getScheme())) {
          useLightweightResults = false;
        }
      }
    }
    // Relations are only included when lightweight results are in effect; the relations facet
    // alone has no effect.
    boolean includeLightweightRelations = useLightweightResults
            && isBooleanFacetEnabled(scope, INCLUDE_LIGHTWEIGHT_RELATIONS_KEY);

    return doQuery(scope, query, useLightweightResults, includeLightweightRelations);
  }

  /**
   * Runs the query once the license check and the lightweight result options are resolved.
   */
  protected abstract CloseableIterator<Entity> doQuery(
          OrdTarget scope,
          OrdQuery query,
          boolean useLightweightResults,
          boolean includeLightweightRelations);

  private static boolean isBooleanFacetEnabled(Context cx, String facetKey)
  {
    // A missing context or a non-boolean facet counts as disabled.
    if (cx == null) {
      return false;
    }
    BObject obj = cx.getFacet(facetKey);
    return obj instanceof BBoolean && ((BBoolean)obj).getBoolean();
  }

  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    try {
      // Every action, including start and stop, runs on the service's connect queue rather than
      // the caller's thread. The null return means callers get no future to wait on.
      getSystemDbService().connectQueue.enqueue(new Invocation(this, action, argument, cx));
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Could not post System Database action " + action, e);
    }
    // A failed enqueue is only logged, and the action is dropped.
    return null;
  }

  /**
   * Sets the default value for {@code deleteStationRecords} as instructions.
   */
  @Override
  public BValue getActionParameterDefault(final Action action)
  {
    if (action.equals(deleteStationRecords)) {
      // use the current authenticated user, if any, for the lexicon lookup
      BUser user = BUser.getCurrentAuthenticatedUser();
      Context cx = user != null ? new BasicContext(user) : null;
      return BString.make(Lexicon.make("systemDb", cx).getText("systemDb.deleteStation.instructions"));
    }
    return super.getActionParameterDefault(action);
  }

  public final BOrd doDeleteStationRecords(BString stationNames, Context cx)
  {
    if (isFatalFault()) {
      throw new LocalizableRuntimeException("systemDb", "systemDb.error.unavailable");
    }

    String deleteStations = stationNames.getString();
    // Running the action with the instruction text unchanged is rejected in the same way as empty
    // input. The comparison uses cx's lexicon, which may differ from the one that produced the
    // default.
    if (deleteStations.equals(Lexicon.make("systemDb", cx).getText("systemDb.deleteStation.instructions"))) {
      throw new LocalizableRuntimeException("systemDb", "systemDb.deleteStation.noStationName");
    }

    deleteStations = deleteStations.trim();
    if (deleteStations.isEmpty()) {
      throw new LocalizableRuntimeException("systemDb", "systemDb.deleteStation.noStationName");
    }

    // Names are split on single spaces. Repeated spaces give empty names that are passed to the
    // job as they are.
    return new BSystemDbDeleteJob(this, cx, deleteStations.split(" ")).submit(null);
  }

  public final BOrd doDeleteAllRecords(Context cx)
  {
    if (isFatalFault()) {
      throw new LocalizableRuntimeException("systemDb", "systemDb.error.unavailable");
    }

    return new BSystemDbDeleteJob(this, cx).submit(null);
  }

  private BSystemDbService getSystemDbService()
  {
    // The cast relies on isParentLegal, which limits the parent to BSystemDbService. A detached
    // component throws NotRunningException.
    BSystemDbService parent = (BSystemDbService)getParent();
    if (parent == null) {
      throw new NotRunningException();
    }
    return parent;
  }

  /**
   * Get a {@link Context} for external indexers to communicate with Entities in their databases.
   * Requires the {@code NIAGARA_SYSTEM_INDEX} permission when a security manager is installed.
   *
   * @return the shared system index Context
   */
  public static Context getSystemIndexContext()
  {
    // Without a security manager, any caller gets the shared context.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(systemIndexCxPermission);
    }
    return systemIndexContext;
  }

  /**
   * Convert an Entity into a usable ORD for the unified Niagara namespace
   * @param entity The entity in this SystemDb.
   * @return An ord for the provided entity
   * @throws InvalidEntityException if no ORD can be determined for the entity
   */
  public static BOrd toSystemDbOrd(Entity entity)
    throws InvalidEntityException
  {
    BOrd ord = null;

    if (entity instanceof BNiagaraVirtualComponent) {
      BNiagaraVirtualComponent virtual = (BNiagaraVirtualComponent)entity;
      BNiagaraVirtualGateway gateway = virtual.getNiagaraVirtualGateway();
      if (gateway != null && gateway.getStationAdapter() != null) {
        String stationName = gateway.getStationAdapter().getStationName();
        if (stationName != null) {
          // A virtual component maps to nspace:<station>|<slot path> when its gateway knows its
          // station. Otherwise it falls back to the Entity's own ORD.
          ord = BOrd.make("nspace:" + stationName + '|' + virtual.getSlotPath().toString());
        }
      }
    }
    else if (entity instanceof BINavNode) {
      BOrd navOrd = ((BINavNode)entity).getNavOrd().relativizeToSession();

      // Ords beginning with the station scheme are rebased onto the local station's nspace ord
      OrdQuery[] ordQueries = navOrd.parse();
      int len = ordQueries.length;
      // For example, station:|slot:/a becomes nspace:<local station>|slot:/a, with the first query
      // dropped and the rest kept.
      if (len > 0 && BStationScheme.INSTANCE.getId().equals(ordQueries[0].getScheme())) {
        ord = BOrd.make(NspaceBaseHolder.nspaceBase, BOrd.make(ordQueries, 1, ordQueries.length));
      }
      else {
        ord = navOrd;
      }
    }

    // This fallback throws InvalidEntityException if the Entity has no ORD.
    if (ord == null) {
      ord = entity.getOrdToEntity()
              .orElseThrow(() -> new InvalidEntityException("The Entity provided to the SystemDb doesn't have a valid ORD"))
              .relativizeToSession();
    }

    return ord;
  }

  // The holder defers the lookup of the local station name until the first nav ORD is rebased, so
  // it is not read when the class loads.
  private static final class NspaceBaseHolder
  {

    static final BOrd nspaceBase = BOrd.make("nspace:" + Sys.getStation().getStationName());

  }

  private static final class SearchProviderHolder
  {
    static final TypeInfo searchProviderType;

    static {
      // If the search module is absent, the type stays null and agent filtering just compares
      // against null.
      TypeInfo sProviderType = null;
      try {
        sProviderType = Sys.getType("search:ISearchProvider").getTypeInfo();
      }
      catch (Exception ignore) {}
      searchProviderType = sProviderType;
    }
  }

  public static class InvalidEntityException
    extends Exception
  {

    InvalidEntityException(String msg)
    {
      super(msg);
    }
  }

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    return parent.getType().is(BSystemDbService.TYPE);
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Rejects a second BSystemDb under the same parent.
    BIRestrictedComponent.checkForDuplicates(parent, this, false);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("database.png");
  private static final Lexicon LEXICON = Lexicon.make(BSystemDb.class);
  private static final String UNLICENSED_TYPE = LEXICON.get("systemDb.error.typeUnlicensed");
  public static final String LIGHTWEIGHT_QUERY_RESULTS_FACET_KEY = "lightweightSystemDbQueryResults";
  private static final String INCLUDE_LIGHTWEIGHT_RELATIONS_KEY = "includeLightweightRelations";
  private static final Permission systemIndexCxPermission = new NiagaraBasicPermission("NIAGARA_SYSTEM_INDEX");
  private static final Context systemIndexContext = new BasicContext();

  private final AtomicInteger fatalFault = new AtomicInteger(-1);
  private final AtomicBoolean purgeCheckComplete = new AtomicBoolean();

  protected static final Logger LOGGER = Logger.getLogger("systemDb");
}
