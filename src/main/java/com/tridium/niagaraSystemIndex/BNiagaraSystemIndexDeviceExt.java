/*
 * Pulls the entities of one remote station over its fox data channel and writes them into the
 * local system database. It also accepts entity batches that the remote station pushes. A pull
 * starts from the async action: post checks the gates, marks the state pending and queues an
 * Invocation on the shared network indexer's executor, whose run reaches
 * doExecuteGlobalIndexOnThisStation and then executeGlobalIndex. Both pull and push pass
 * canAcceptGlobalQueries or canAcceptEntitiesFromRemoteExport and call checkLicenseForIndexing for
 * the entity limit. Both then feed toEntityStream into systemIndexToSystemDb. The globalIndex*
 * properties feed updateStatus, the license result is cached in fatalFault and checkedLicense, and
 * the entity limits and service lookups are static and shared by every instance.
 */
package com.tridium.niagaraSystemIndex;

import com.tridium.driver.util.DrUtil;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.fox.sys.data.BIPreQueryValidator;
import com.tridium.fox.sys.data.EntityExportConsumer;
import com.tridium.fox.sys.data.EntityExportSource;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNSpaceScheme;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.util.BNiagaraRemoteQueryFilter;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.metrics.BISubLicenseable;
import com.tridium.systemDb.BSystemDb;
import com.tridium.systemIndex.BSystemIndexService;
import com.tridium.systemIndex.BSystemIndexer;
import com.tridium.systemIndex.SystemIndexLog;
import com.tridium.systemIndex.SystemIndexUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.virtual.VirtualPath;

/**
 * BNiagaraSystemIndexDeviceExt is placed under a NiagaraStation to run global system indexing
 * of the remote station and to receive index exports from it.
 */
@NiagaraType(
  agent = @AgentOn(types = {"niagaraDriver:NiagaraStation"})
)
@NiagaraProperties(
  {
    // Status bits are derived entirely by updateStatus, so the property is transient and rebuilt
    // when the component starts.
    @NiagaraProperty(
      name = "globalIndexStatus",
      type = "BStatus",
      defaultValue = "BStatus.ok",
      flags = Flags.READONLY | Flags.TRANSIENT
    ),
    @NiagaraProperty(
      name = "globalIndexState",
      type = "BDescriptorState",
      defaultValue = "BDescriptorState.idle",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "globalIndexLastAttempt",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "globalIndexLastSuccess",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "globalIndexLastFailure",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "globalIndexFaultCause",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY | Flags.TRANSIENT,
      facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")
    ),
    @NiagaraProperty(
      name = "acceptsGlobalIndexRequests",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty(
      name = "receiveExportedIndexLastAttempt",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "receiveExportedIndexLastSuccess",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "receiveExportedIndexLastFailure",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "receiveExportedIndexFaultCause",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY | Flags.TRANSIENT,
      facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")
    ),
    @NiagaraProperty(
      name = "receiveExportedIndexFromRemoteStation",
      type = "boolean",
      defaultValue = "false"
    )
  }
)
@NiagaraAction(
  name = "executeGlobalIndexOnThisStation",
  flags = Flags.ASYNC
)
@SuppressWarnings({"UnnecessaryBoxing", "MagicConstant"})
public final class BNiagaraSystemIndexDeviceExt extends BDescriptorDeviceExt
  implements  BIStatus, BINiagaraDeviceExt, BIMixIn, BIRestrictedComponent, BISubLicenseable,
              BFoxClientConnection.Interest, EntityExportConsumer, EntityExportSource
{
  // Exposed as this component's status through getStatus; isFault, isDisabled and isDown read
  // their bits from here rather than from the device.
  public BStatus getGlobalIndexStatus() { return (BStatus)get(globalIndexStatus); }
  public void setGlobalIndexStatus(BStatus v) { set(globalIndexStatus, v, null); }
  
  /*
   *  Property globalIndexStatus
   *  Flags: readonly | transient
   */
  public static final Property globalIndexStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);

  // The state moves idle to pending in post, to inProgress in executeGlobalIndex, and back to idle
  // in executeOk or executeFail. It is persisted, so a non-idle value seen in started() means a
  // run did not finish.
  public BDescriptorState getGlobalIndexState() { return (BDescriptorState)get(globalIndexState); }
  public void setGlobalIndexState(BDescriptorState v) { set(globalIndexState, v, null); }
  
  /*
   *  Property globalIndexState
   *  Flags: readonly
   */
  public static final Property globalIndexState = newProperty(Flags.READONLY, BDescriptorState.idle, null);

  // Stamped by executeInProgress at the start of each run, and by post when queuing fails before
  // the run begins.
  public BAbsTime getGlobalIndexLastAttempt() { return (BAbsTime)get(globalIndexLastAttempt); }
  public void setGlobalIndexLastAttempt(BAbsTime v) { set(globalIndexLastAttempt, v, null); }
  
  /*
   *  Property globalIndexLastAttempt
   *  Flags: readonly
   */
  public static final Property globalIndexLastAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  // updateStatus clears FAULT only while the last failure is null or not later than this time.
  public BAbsTime getGlobalIndexLastSuccess() { return (BAbsTime)get(globalIndexLastSuccess); }
  public void setGlobalIndexLastSuccess(BAbsTime v) { set(globalIndexLastSuccess, v, null); }
  
  /*
   *  Property globalIndexLastSuccess
   *  Flags: readonly
   */
  public static final Property globalIndexLastSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public BAbsTime getGlobalIndexLastFailure() { return (BAbsTime)get(globalIndexLastFailure); }
  public void setGlobalIndexLastFailure(BAbsTime v) { set(globalIndexLastFailure, v, null); }
  
  /*
   *  Property globalIndexLastFailure
   *  Flags: readonly
   */
  public static final Property globalIndexLastFailure = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  // Cleared by executeOk and set by the failure paths. remoteStationSupportsIndexing leaves an
  // existing value in place.
  public String getGlobalIndexFaultCause() { return getString(globalIndexFaultCause); }
  public void setGlobalIndexFaultCause(String v) { setString(globalIndexFaultCause, v, null); }
  
  /*
   *  Property globalIndexFaultCause
   *  Flags: readonly | transient
   */
  public static final Property globalIndexFaultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", BFacets.make("multiLine", BBoolean.TRUE));

  // When false, updateStatus sets the DISABLED bit and canAcceptGlobalQueries refuses. changed()
  // recomputes the status as soon as this flips.
  public boolean getAcceptsGlobalIndexRequests() { return getBoolean(acceptsGlobalIndexRequests); }
  public void setAcceptsGlobalIndexRequests(boolean v) { setBoolean(acceptsGlobalIndexRequests, v, null); }
  
  /*
   *  Property acceptsGlobalIndexRequests
   *  Flags: none
   */
  public static final Property acceptsGlobalIndexRequests = newProperty(0, true, null);

  // Stamped when an async receive task starts, and also when a license check refuses a push before
  // the task exists.
  public BAbsTime getReceiveExportedIndexLastAttempt() { return (BAbsTime)get(receiveExportedIndexLastAttempt); }
  public void setReceiveExportedIndexLastAttempt(BAbsTime v) { set(receiveExportedIndexLastAttempt, v, null); }
  
  /*
   *  Property receiveExportedIndexLastAttempt
   *  Flags: readonly
   */
  public static final Property receiveExportedIndexLastAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public BAbsTime getReceiveExportedIndexLastSuccess() { return (BAbsTime)get(receiveExportedIndexLastSuccess); }
  public void setReceiveExportedIndexLastSuccess(BAbsTime v) { set(receiveExportedIndexLastSuccess, v, null); }
  
  /*
   *  Property receiveExportedIndexLastSuccess
   *  Flags: readonly
   */
  public static final Property receiveExportedIndexLastSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public BAbsTime getReceiveExportedIndexLastFailure() { return (BAbsTime)get(receiveExportedIndexLastFailure); }
  public void setReceiveExportedIndexLastFailure(BAbsTime v) { set(receiveExportedIndexLastFailure, v, null); }
  
  /*
   *  Property receiveExportedIndexLastFailure
   *  Flags: readonly
   */
  public static final Property receiveExportedIndexLastFailure = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  // Cleared at the start of each receive task, then set when the entity limit is exceeded or the
  // receive fails.
  public String getReceiveExportedIndexFaultCause() { return getString(receiveExportedIndexFaultCause); }
  public void setReceiveExportedIndexFaultCause(String v) { setString(receiveExportedIndexFaultCause, v, null); }
  
  /*
   *  Property receiveExportedIndexFaultCause
   *  Flags: readonly | transient
   */
  public static final Property receiveExportedIndexFaultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", BFacets.make("multiLine", BBoolean.TRUE));

  // Must be true before pushed entities are accepted. It is also passed into the query filter
  // built for each pull.
  public boolean getReceiveExportedIndexFromRemoteStation() { return getBoolean(receiveExportedIndexFromRemoteStation); }
  public void setReceiveExportedIndexFromRemoteStation(boolean v) { setBoolean(receiveExportedIndexFromRemoteStation, v, null); }
  
  /*
   *  Property receiveExportedIndexFromRemoteStation
   *  Flags: none
   */
  public static final Property receiveExportedIndexFromRemoteStation = newProperty(0, false, null);

  // invoke routes through post below, which intercepts this action instead of running it inline.
  public void executeGlobalIndexOnThisStation() { invoke(executeGlobalIndexOnThisStation, null, null); }
  
  /*
   *  Action executeGlobalIndexOnThisStation
   *  Flags: async
   */
  public static final Action executeGlobalIndexOnThisStation = newAction(Flags.ASYNC, null);
  
///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemIndexDeviceExt.class);

  // Cached with the network lookup below and shared by all instances. A run reloads both, and
  // CategorizableEntity reads them without reloading.
  private static BCategoryService categoryService;
  private static BNiagaraNetwork niagaraNetwork;

///////////////////////////////////////////////////////////////
// Indexing
///////////////////////////////////////////////////////////////

  /**
   *  Returns true if global index requests may currently be run against the remote station.
   *  Records the reason in the fault cause and the log otherwise.
   */
  boolean canAcceptGlobalQueries(SystemIndexLog log, Context cx)
  {
    // isDisabled reads this component's own status bit, so the result reflects the most recent
    // updateStatus, not the device directly.
    if (!getAcceptsGlobalIndexRequests() || isDisabled())
    {
      if (log.isLoggingEnabled())
      {
        log.message("niagaraSystemIndex", "niagaraSystemIndex.indexFailure.disabled",
          new String[] { getDevice().getName() });
      }
      return false;
    }

    // A device in fatal fault is refused here without writing a fault cause; only the log records
    // it.
    if (getDevice().isFatalFault())
    {
      if (log.isLoggingEnabled())
      {
        log.message("niagaraSystemIndex", "niagaraSystemIndex.indexFailure.fatalFault",
          new String[] { getDevice().getName() });
      }
      return false;
    }

    // The lookup here does not throw. A null service and an inoperable service each pick their own
    // lexicon key for the fault cause.
    BSystemIndexService systemIndexService = getSystemIndexService(false);
    if (systemIndexService == null || !systemIndexService.isOperational())
    {
      String lexKey = systemIndexService == null ? "systemIndex.missingSystemIndex"
        : "systemIndex.inoperableSystemIndex";
      setGlobalIndexFaultCause(Lexicon.make("systemIndex", cx).getText(lexKey));
      if (log.isLoggingEnabled())
      {
        log.message("systemIndex", lexKey);
      }
      return false;
    }

    // The version check writes its own fault cause and log entry, so nothing more is needed here.
    if (!remoteStationSupportsIndexing(log))
    {
      return false;
    }

    // An operational import child means entities already arrive another way, so a pull is skipped
    // to keep them from being indexed twice.
    if (hasEnabledEntityImport())
    {
      setGlobalIndexFaultCause(Lexicon.make(TYPE.getModule(), cx)
        .getText("niagaraSystemIndex.indexSkipped.importExists"));
      if (log.isLoggingEnabled())
      {
        log.message("niagaraSystemIndex", "niagaraSystemIndex.indexFailure.importExists",
          new String[] { getDevice().getName() });
      }
      return false;
    }

    // The returned entity limit is discarded here; only whether the license check throws matters.
    // Any exception becomes the fault cause.
    try
    {
      checkLicenseForIndexing();
      return true;
    }
    catch (Exception ex)
    {
      setGlobalIndexFaultCause(SystemIndexUtil.getFailureReason(ex));
      if (log.isLoggingEnabled())
      {
        log.message("niagaraSystemIndex", "niagaraSystemIndex.indexFailure.fatalFault",
          new String[] { getDevice().getName() });
      }
      return false;
    }
  }

  /**
   *  Returns true if any child entity import is operational.
   */
  private boolean hasEnabledEntityImport()
  {
    // Walks only the child properties of the import type and stops at the first one that is not
    // unoperational.
    SlotCursor<Property> props = getProperties();
    while (props.next(BNiagaraSystemIndexImport.class))
    {
      if (!((BNiagaraSystemIndexImport) props.get()).isUnoperational())
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   *  Resolve the given index queries against the remote station and index the
   *  resulting entities into the system database. Called on the indexing job's thread.
   *
   *  @param indexQueries list of index queries to run against the remote station.
   *  @param log joblog
   *  @param cx context
   */
  void executeGlobalIndex(BOrdList indexQueries, SystemIndexLog log, Context cx)
  {
    // Returning here changes no state or timestamps, so a refused run leaves the previous results
    // visible.
    if (isDown() || !canAcceptGlobalQueries(log, cx)) { return; }
    
    // The handle is zero when diagnostics are off, and the finally block skips completion in that
    // case.
    final long ds = DiagnosticUtil.startIfLoggable("systemIndexDeviceExt_executeGlobal");

    final long t1 = Clock.ticks();
    // The connection is fetched before the try block so the finally block can still disengage it
    // after any failure.
    BFoxClientConnection client = ((BNiagaraStation)getDevice()).getClientConnection();

    try
    {
      // The attempt time and inProgress state are recorded before the license check, so a license
      // failure still reaches executeFail and returns the state to idle.
      executeInProgress();
      // Fail the run if the station is unlicensed or has no entity limit.
      int entityLimit = checkLicenseForIndexing(); // Also fails if the systemIndexService is missing

      // Both caches are refreshed at the start of each run so that CategorizableEntity, which
      // reads them without reloading, sees the current services.
      getCategoryService(true);
      getNiagaraNetwork(true);

      if (log.isLoggingEnabled()) log.start("systemIndex", "systemIndex.job.startFullIndex", new String[] {
        '"' + getDevice().getName() + '"',
        indexQueries.toString(cx)});  

      // Registers this object as an interest on the connection before the data channel is used. It
      // is released after resolution, or in finally if an error occurs first.
      client.engageNoRetry(this);
      BDataChannel dataChannel = (BDataChannel) client.getChannels().get("data", BDataChannel.TYPE);

      // The same single filter is passed both as the pre-query validator array and as the filter
      // array, which the cast allows.
      BNiagaraRemoteQueryFilter[] queryFilters = new BNiagaraRemoteQueryFilter[]
      { 
        BNiagaraRemoteQueryFilter.make(true, getReceiveExportedIndexFromRemoteStation())
      };
      List<Entity> entitiesList = dataChannel.resolveEntitiesToList(indexQueries, 0, -1,
        (BIPreQueryValidator[]) queryFilters, queryFilters);

      // -1 marks an unlimited license, so totalNumEntities > entityLimit is never true for it.
      // With a limit of 1000 and 1200 resolved entities, total is 1200 and the stream is cut to
      // 1000. The count is taken before duplicates are removed.
      int totalNumEntities = (entityLimit != Integer.MAX_VALUE) ? entitiesList.size() : -1;
      String stationNameStr = ((BINiagaraStation)getDevice()).getStationName();

      // The connection is released before the database write, so it is not held while indexing.
      // The finally block skips it because it is no longer engaged.
      client.disengage(this);
      BSystemIndexer.systemIndexToSystemDb(
          stationNameStr,
          toEntityStream(stationNameStr, entitiesList, totalNumEntities, entityLimit),
          log, SystemIndexContextHolder.INDEX_CONTEXT);

      // executeOk clears the fault cause first, so the overflow message written next stays
      // visible. That message does not set the FAULT bit, which updateStatus derives from other
      // values.
      executeOk();
      if (totalNumEntities > entityLimit)
      {
        String[] args = new String[]{
          getDevice().getName(),
          Integer.toString(totalNumEntities),
          Integer.toString(entityLimit)};

        setGlobalIndexFaultCause(Lexicon.make("systemIndex")
            .getText("systemIndex.exceededEntityLimit", (Object[]) args));

        if (log.isLoggingEnabled())
        {
          log.message("systemIndex", "systemIndex.exceededEntityLimit.noLineFeeds", args);
        }
      }

      if (log.isLoggingEnabled())
      {
        log.success("systemIndex", "systemIndex.job.completeFullIndex", new String[] {
          '"' + getDevice().getName() + '"',
          indexQueries.toString(cx)});  
      }
    }
    catch (Throwable th)
    {
      // The processed throwable is recorded and logged, then rethrown as unchecked: a
      // RuntimeException as is, anything else wrapped in BajaRuntimeException.
      Throwable th2 = SystemIndexUtil.processAndLogSystemIndexError(th, getDevice());      
      executeFail(th2);
      if (log.isLoggingEnabled())
      {
        log.failed("systemIndex", "systemIndex.job.failedFullIndex", new String[] {
          '"' + getDevice().getName() + '"',
          indexQueries.toString(cx)}, th2);  
      }
      
      if (th2 instanceof RuntimeException) throw (RuntimeException) th2;
      throw new BajaRuntimeException(th2.getLocalizedMessage(), th2);
    }
    finally
    {
      if (client != null && client.isEngaged(this))
      {
        client.disengage(this);
      }
      if (ds != 0) 
      {
        DiagnosticUtil.complete(ds, "systemIndexDeviceExt_executeGlobal", toPathString());
      }
      // Runs in finally, so failed runs are counted and timed as well as successful ones.
      updateGlobalStatistics(t1);
    }
  }
  
  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Only the index action is intercepted; every other action falls through to the superclass.
    if (executeGlobalIndexOnThisStation.equals(action))
    {
      // The request is refused when down, when a run is already pending or in progress, or when a
      // gate check fails.
      if (isDown() 
          || getGlobalIndexState() != BDescriptorState.idle 
          || !canAcceptGlobalQueries(SystemIndexLog.DEFAULT_SYSTEM_INDEX_LOG, cx))
      {
        // A failure is recorded only when not down: missing service, service in fatal fault, or
        // the cached license fault. A request refused for any other reason, such as a busy state,
        // returns without changing state.
        if (!isDown())
        {
          BSystemIndexService systemIndexService = getSystemIndexService(false);
          if (systemIndexService == null)
          {
            executeFail(Lexicon.make("systemIndex").getText("systemIndex.missingSystemIndex"));
          }
          else if (systemIndexService.isFatalFault())
          {
            executeFail(Lexicon.make("systemIndex").getText("systemIndex.inoperableSystemIndex"));
          }
          else if (fatalFault != null)
          {
            // The fault cause already holds the formatted license message, set when
            // checkLicenseForIndexing first found fatalFault.
            executeFail(getGlobalIndexFaultCause());
          }
        }
        return null;
      }      

      try
      {
        // The state is set to pending before validation. Any exception from the indexer lookup,
        // the validation or the queuing lands in the catch, which stamps the attempt time, because
        // executeInProgress never ran, and resets the state to idle through executeFail.
        executePending();
        getGlobalNiagaraNetworkIndexer(cx).validateIndexQueries(cx);
        BSystemIndexService systemIndexService = getSystemIndexService(true);
        // The queued Invocation carries this action, so it later runs as
        // doExecuteGlobalIndexOnThisStation.
        BNiagaraNetworkSystemIndexer.executeAsync(systemIndexService, new Invocation(this, action, arg, cx));
      }
      catch (Exception ex)
      {
        setGlobalIndexLastAttempt(Clock.time());
        executeFail(ex);
      }
      return null;
    }
    return super.post(action, arg, cx);
  }  
  
  public void doExecuteGlobalIndexOnThisStation(Context cx)
  {
    // The gates are checked again because conditions can change between queuing in post and
    // execution.
    if (!canAcceptGlobalQueries(SystemIndexLog.DEFAULT_SYSTEM_INDEX_LOG, cx))
    {
      return;
    }
    
    // The query list is fetched from the network indexer when the job runs, not when it is queued.
    // The second callback argument is passed on as the Context.
    BSystemIndexer.runIndex(
      Lexicon.make(TYPE.getModule(), cx)
        .getText("niagaraSystemIndex.individualGlobalIndex", new Object[] { getDevice().getName() }), // displayName
      cx,
      (log, llog) -> executeGlobalIndex(getGlobalNiagaraNetworkIndexer(llog).getOperationalIndexQueries(), log, llog));
  }

  // A lookup exception is swallowed and treated as missing. With failOnMissing set, a missing
  // service throws; otherwise null is returned.
  static BSystemIndexService getSystemIndexService(boolean failOnMissing)
  {
    BSystemIndexService systemIndexService = null;
    try
    {      
      systemIndexService = (BSystemIndexService) Sys.getService(BSystemIndexService.TYPE);
    }
    catch (Exception ex) {}
    
    if (failOnMissing && systemIndexService == null)
    {
      throw new LocalizableRuntimeException("niagaraSystemIndex", "niagaraSystemIndex.unavailableSystemIndexService");
    }
    return systemIndexService;
  }

  // Any resolution error or a null result becomes the same localized exception, so callers see one
  // failure type.
  private BNiagaraNetworkSystemIndexer getGlobalNiagaraNetworkIndexer(Context cx)
  {
    BNiagaraNetworkSystemIndexer niagaraNetworkSystemIndexer = null;
    try
    {      
      niagaraNetworkSystemIndexer = (BNiagaraNetworkSystemIndexer) 
        BOrd.make("service:niagaraSystemIndex:NiagaraNetworkSystemIndexSource|slot:globalNiagaraNetworkIndexer").get(this, cx);
    }
    catch (Exception ex) {}
    if (niagaraNetworkSystemIndexer == null)
    {
      throw new LocalizableRuntimeException("niagaraSystemIndex", "niagaraSystemIndex.unavailableGlobalIndexer");
    }
    return niagaraNetworkSystemIndexer;
  }
  
  // The success path clears the fault cause before stamping success, which lets updateStatus clear
  // FAULT because the last failure is no longer after the last success.
  private void executeOk()
  {
    setGlobalIndexFaultCause("");
    setGlobalIndexLastSuccess(Clock.time());
    setGlobalIndexState(BDescriptorState.idle);
    updateStatus();
  }
  
  private void executeFail(Throwable ex)
  {
    executeFail(SystemIndexUtil.getFailureReason(ex));
  }

  // Stamping the failure time after a success is what makes updateStatus raise FAULT on the next
  // recompute.
  private void executeFail(String reason)
  {
    setGlobalIndexLastFailure(Clock.time()); 
    setGlobalIndexFaultCause(reason);
    setGlobalIndexState(BDescriptorState.idle);
    updateStatus();
  }
  
  private void executeInProgress()
  {
    setGlobalIndexLastAttempt(Clock.time()); 
    setGlobalIndexState(BDescriptorState.inProgress);
  }

  // Sets only the pending state. executeOk or executeFail, or started() after a restart, is what
  // brings the state back to idle.
  void executePending()
  {
    setGlobalIndexState(BDescriptorState.pending);
  }

  /*
   *  Get the current status of indexing
   */
  public BStatus getStatus() { return getGlobalIndexStatus(); }
  public void started()
  {
    // A persisted non-idle state means the process stopped mid-run, so it is recorded as a
    // failure. That stamps the failure time and leaves the status in fault.
    if (getGlobalIndexState() != BDescriptorState.idle)
    {
      executeFail(Lexicon.make("niagaraSystemIndex").getText("niagaraSystemIndex.indexFailure.interrupted"));
    }
    else
    {
      updateStatus();
    }
  }

  @Override
  public void changed(Property p, Context cx)
  {
    // Recomputing only while running avoids status work during load; the superclass still sees
    // every change.
    if (isRunning() && acceptsGlobalIndexRequests.equals(p)) updateStatus();
    super.changed(p, cx);
  }

  /*
   *  Status is fault
   */
  public boolean isFault() { return getGlobalIndexStatus().isFault(); }

  /*
   *  Status is disabled
   */
  public boolean isDisabled() { return getGlobalIndexStatus().isDisabled(); }

  /*
   *  Status is down
   */
  public boolean isDown() { return getGlobalIndexStatus().isDown(); }

  // Starts from the current bits and toggles only DISABLED, DOWN and FAULT, leaving other bits
  // untouched. Example: device ok, accepting, licensed, last success 10:00, last failure 10:05
  // gives FAULT; a success at 10:10 clears it. The version check called here can write the fault
  // cause as a side effect.
  @Override
  public void updateStatus()
  {
    super.updateStatus();
    int s = getGlobalIndexStatus().getBits();
    BStatus devStat = getDevice().getStatus();
   
    // 1. Disabled
    if (devStat.isDisabled() || !getAcceptsGlobalIndexRequests()) 
      s |= BStatus.DISABLED; 
    else 
      s &= ~BStatus.DISABLED;
    
    // 2. Down
    if (devStat.isDown()) 
      s |= BStatus.DOWN; 
    else 
      s &= ~BStatus.DOWN;

    // 3. Fault is set if any of the following conditions are met.
    //    - The station is not licensed for indexing.
    //    - The latest indexing attempt failed after the latest success.
    //    - The remote station has a fault.
    //    - The remote station does not support indexing (a pre-4.4 station).
    
    if (fatalFault == null
        && (getGlobalIndexLastFailure().isNull() || !getGlobalIndexLastFailure().isAfter(getGlobalIndexLastSuccess()))
        && !devStat.isFault()
        && remoteStationSupportsIndexing(SystemIndexLog.DEFAULT_SYSTEM_INDEX_LOG))
    {
      s &= ~BStatus.FAULT; 
    }
    else
    {
      s |= BStatus.FAULT;
    }
    // The property is written only when the bits actually change, so unchanged recomputes fire no
    // property change.
    if (s == getGlobalIndexStatus().getBits()) return;
    setGlobalIndexStatus(BStatus.make(s));
  }
  
  private static final Version VER_4_4 = new Version("4.4"); // Minimum version compatible with system-wide indexing
  
  // Returns true if the indexing extension is compatible with the remote station version.
  private boolean remoteStationSupportsIndexing(SystemIndexLog log)
  {
    BNiagaraStation station = (BNiagaraStation)getDevice();
    String remoteVersionStr = station.getVersion();
    // An empty version string, meaning unknown, counts as supported. A remote reporting "4.3.58"
    // compares below 4.4 and is refused.
    if (!remoteVersionStr.isEmpty() && new Version(remoteVersionStr).compareTo(VER_4_4) < 0) 
    {
      // Keep any fault cause that is already set.
      if (getGlobalIndexFaultCause().isEmpty())
      {
        setGlobalIndexFaultCause(Lexicon.make(TYPE.getModule(), (Context) null).getText(
            "niagaraSystemIndex.incompatibleVersion", 
            new Object[]{ remoteVersionStr, VER_4_4 }));
      }
      if (log.isLoggingEnabled())
      {
        log.message("niagaraSystemIndex", "niagaraSystemIndex.indexFailure.versionMismatch", new String[] { 
          getDevice().getName(), remoteVersionStr, VER_4_4.toString() });  
      }
      return false;
    }
    return true;
  }

  /*
   *  Additional condition needed to accept remote index exports.
   */
  public boolean canAcceptEntitiesFromRemoteExport(Context cx)
  {
    // This checks the device's own disabled and fatal-fault flags, not this component's status
    // bits. Only a license failure records attempt and failure times; the other refusals leave the
    // receive properties untouched.
    BSystemIndexService systemIndexService = getSystemIndexService(false);
    boolean result = getReceiveExportedIndexFromRemoteStation() &&
           systemIndexService != null && systemIndexService.isOperational() &&
           !getDevice().isDisabled() && !getDevice().isFatalFault();
    if (result) 
    {
      try
      {
        checkLicenseForIndexing();
      } 
      catch (Exception ex) // If exception occurs, then the station is not licensed for indexing.
      {
        // Record the failed attempt
        setReceiveExportedIndexLastAttempt(Clock.time());
        setReceiveExportedIndexLastFailure(Clock.time());
        setReceiveExportedIndexFaultCause(SystemIndexUtil.getFailureReason(ex));
        return false;
      }
    }
    return result;
  }

  /*
   *  Index entities are received from a remote exporting station
   *  and indexed asynchronously into the system database.
   */
  public void consumeEntitiesFromRemoteExport(List<Entity> entities, Context cx)
  {
    // After the gate passes, the service is known to exist and be operational, so it is fetched
    // directly.
    if (!canAcceptEntitiesFromRemoteExport(cx)) return;
    BSystemIndexService systemIndexService = 
      (BSystemIndexService) Sys.getService(BSystemIndexService.TYPE);
    
    // All timing, fault and statistics updates happen inside the async task, after this method has
    // already returned.
    BNiagaraNetworkSystemIndexer.executeAsync(systemIndexService, () -> {
      final long t1 = Clock.ticks();
      setReceiveExportedIndexLastAttempt(Clock.time());
      // The previous fault cause is cleared when the task starts, so a stale message does not
      // outlive a later successful receive.
      setReceiveExportedIndexFaultCause("");
      try
      {
        BSystemIndexer.runIndex(
          Lexicon.make(TYPE.getModule(), cx) // displayName
            .getText("niagaraSystemIndex.indexExport.server", new Object[] { getDevice().getName() }), 
          cx,
          (log, llog) -> {
            final long ds = DiagnosticUtil.startIfLoggable("systemIndexDeviceExt_exportReceived");
            try
            {
              if (log.isLoggingEnabled()) log.start("niagaraSystemIndex", "niagaraSystemIndex.receiveIndexExport.start", 
                new String[] { '"' + getDevice().getName() + '"' });
              
              // Fail the run if the station is unlicensed or has no entity limit.
              int entityLimit = checkLicenseForIndexing(); // Also fails if the systemIndexService is missing
                 
              // Uses the same -1 rule for an unlimited license as a pull; the count is taken from
              // the pushed list before duplicates are removed.
              int totalNumEntities = (entityLimit != Integer.MAX_VALUE) ? entities.size() : -1;
              String stationNameStr = ((BINiagaraStation)getDevice()).getStationName();
              
              BSystemIndexer.systemIndexToSystemDb(
                  stationNameStr,
                  toEntityStream(stationNameStr, entities, totalNumEntities, entityLimit),
                  log, SystemIndexContextHolder.INDEX_CONTEXT);
              
              if (totalNumEntities > entityLimit)
              {
                String[] args = new String[]{
                  stationNameStr,
                  Integer.toString(totalNumEntities),
                  Integer.toString(entityLimit)};

                setReceiveExportedIndexFaultCause(Lexicon.make("systemIndex")
                    .getText("systemIndex.exceededEntityLimit", (Object[]) args));

                if (log.isLoggingEnabled())
                {
                  log.message("systemIndex", "systemIndex.exceededEntityLimit.noLineFeeds", args);
                }
              }
              setReceiveExportedIndexLastSuccess(Clock.time());
              if (log.isLoggingEnabled()) log.success("niagaraSystemIndex", "niagaraSystemIndex.receiveIndexExport.complete", 
                  '"' + getDevice().getName() + '"');
            } 
            catch (Exception e) 
            {
              if (log.isLoggingEnabled()) log.failed("niagaraSystemIndex", 
                  "niagaraSystemIndex.receiveIndexExport.failed", 
                  '"' + getDevice().getName() + '"', e);
              // The converted exception propagates out of runIndex to the outer catch, which
              // stamps the failure time and fault cause.
              throw BSystemIndexer.convertIndexException(e);
            }
            finally
            {
              if (ds != 0) DiagnosticUtil.complete(ds, "systemIndexDeviceExt_exportReceived", toDisplayPathString(cx));
            }
          });
      }
      catch (Exception e)
      {
        // The failure is recorded and then rethrown to the executor; the finally block still
        // counts the attempt in the export statistics.
        setReceiveExportedIndexLastFailure(Clock.time());
        setReceiveExportedIndexFaultCause(SystemIndexUtil.getFailureReason(e));
        throw e;
      }
      finally
      {
        updateExportStatistics(t1);
      }
    });
  }

  /**
   * @return {@code true} if there is at least one {@code BNiagaraSystemIndexExport} that is enabled and not fatally faulted.
   */
  public boolean isEntityExportEnabled()
  {
    // Returns at the first export child that is neither disabled nor fatally faulted; with no
    // export children it returns false.
    for (SlotCursor<Property> c = getProperties(); c.next(BNiagaraSystemIndexExport.class);)
    {
      BNiagaraSystemIndexExport export = (BNiagaraSystemIndexExport) c.get();
      if (!export.isDisabled() && !export.isFatalFault())
      {
        return true;
      }
    }
    
    return false;
  }

  // With reload false, a cached instance is returned even if the service has since changed. A null
  // cache forces a lookup.
  static BCategoryService getCategoryService(boolean reload)
  {
    if (reload || categoryService == null)
    {
      categoryService = (BCategoryService) Sys.getService(BCategoryService.TYPE);
    }
    return categoryService;
  }

  static BNiagaraNetwork getNiagaraNetwork(boolean reload)
  {
    if (reload || niagaraNetwork == null)
    {
      niagaraNetwork = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    }
    return niagaraNetwork;
  }

  /**
   * Convert a list of {@link Entity} to a {@link Stream} supplier of distinct entities tagged with
   * the station name, limited to the entity limit when it is exceeded.
   */
  static Supplier<Stream<Entity>> toEntityStream(String stationName, List<Entity> entitiesList, int totalNumEntities, int entityLimit)
  {
    // Each call to the supplier builds a new stream over the same list, and entities are converted
    // lazily as the stream is consumed.
    return () -> {
    BString sName = BString.make(stationName);
    
    // distinct relies on CategorizableEntity.equals, which compares ORDs, so wrappers sharing an
    // ORD collapse. Example: five entities with two sharing an ORD, a total of 5 and a limit of 3
    // leave four after distinct and three after the limit.
    Stream<Entity> remoteEntities = entitiesList.stream()
      .map(e -> convertRemoteEntity(e, sName))
      .distinct();
  
    if (totalNumEntities > entityLimit)
    {
      remoteEntities = remoteEntities.limit(entityLimit);
    }

    return remoteEntities;
    };
  }
  
  /**
   * Inject the remote station name tag and categorization into Remote Entities during index
   */
  private static Entity convertRemoteEntity(Entity e, BString stationName)
  {
    // The station tag is added only when absent, so a tag the remote station already supplied is
    // kept. The entity's own tag set is changed in place.
    Tags tags = e.tags();
    if (!tags.contains(nStationId))
    {
      tags.set(nStationId, stationName);
    }
    
    // Emulate remote categorization for consistency with local indexes
    if (e instanceof BICategorizable)
    {
      return e;
    }
    else
    {
      return new CategorizableEntity(e);
    }     
  }
  
  /**
   * Inject categorization into Remote Entities during index, to simulate what
   * the entity walk back would have done if a local station was being indexed
   */
  private static class CategorizableEntity implements Entity, BICategorizable
  {
    public CategorizableEntity(Entity entity)
    {
      this.entity = entity;
    }
    
    /**
     * Only the tag, relation, ORD and category-mask methods work; each object-level method below
     * throws so indexing cannot treat the wrapper as a component.
     */
    public <T extends BIObject> T as(Class<T> type)
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }

    public BIDataValue toDataValue()
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }

    public String toString(Context cx)
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public boolean equivalent(Object o)
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public Type getType()
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public BObject asObject()
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }

    @Override
    public Tags tags()
    {
      return entity.tags();
    }

    @Override
    public Relations relations()
    {
      return entity.relations();
    }
    
    @Override
    public Optional<BOrd> getOrdToEntity()
    {
      return entity.getOrdToEntity();
    }

    @Override
    public BCategoryMask getAppliedCategoryMask()
    {
      return computeCategoryMask(true);
    }
    
    @Override
    public BCategoryMask getCategoryMask()
    {
      return computeCategoryMask(false);
    }

    /**
     * The mask is found by turning the remote ORD into a local one under the station's virtual
     * gateway and asking the category service's ORD map. A missing ORD, an ORD not starting with
     * the station-space scheme, or an unknown station throws.
     */
    private BCategoryMask computeCategoryMask(boolean applied)
    {
      // Ord should look like a hardlink to the remote station's channel or service
      BOrd ord = getOrdToEntity().orElseThrow(() -> new BajaRuntimeException("Missing Entity ORD encountered during system index"));
      // The parsed array is changed in place below; index 0 names the station and is dropped when
      // the local ORD is rebuilt.
      OrdQuery[] queries = ord.parse();
      OrdQuery nspaceQuery = queries[0]; // nspace query is far left query
      
      // resolve to local station (as parent and source of potential category masks)
      if (!nspaceQuery.getScheme().equals(BNSpaceScheme.INSTANCE.getId()))
      {
        throw new BajaRuntimeException("Unexpected Entity ORD encountered during system index: " + ord);
      }
      
      // The query body is the station name looked up in the cached network, which the run reloaded
      // before indexing.
      BNiagaraStation station = (BNiagaraStation) 
          getNiagaraNetwork(false).getStation(nspaceQuery.getBody());
      
      if (station == null)
      {
        throw new BajaRuntimeException("Cannot find local NiagaraStation corresponding to Entity ORD encountered during system index: " + ord);
      }
      
      // Convert slot paths to virtual paths so the ord resolves under the local station's virtual gateway
      for (int i=1; i < queries.length; i++)
      {
        if (queries[i] instanceof SlotPath)
        {
          queries[i] = VirtualPath.convertFromSlotPath((SlotPath) queries[i]);
        }
      }
      // The rebuilt ORD is the gateway's session-relative nav ORD followed by the converted
      // queries from index 1 onward.
      BComponent gateway = station.getVirtual();
      ord = BOrd.make(
        gateway.getNavOrd().relativizeToSession(), 
        BOrd.make(queries, 1, queries.length));
      
      if (ord != null && !ord.isNull())
      {
        BCategoryService service = getCategoryService(false);
        BCategoryMask mask =
          applied ? service.getOrdMap().getAppliedCategoryMask(ord)
        : service.getOrdMap().getCategoryMask(ord);
        // When the ORD map has no mask, the fallback is the gateway's applied mask for applied
        // lookups and BCategoryMask.NULL for direct ones.
        if (mask != null)
        {
          return mask;
        }
      }
      
      // otherwise just use gateway's applied mask
      return applied ? gateway.getAppliedCategoryMask() : BCategoryMask.NULL;
    }
    
    /**
     * Equality and hash both use the Optional ORD, which makes distinct in toEntityStream remove
     * repeats. Two wrappers with no ORD compare equal because empty Optionals are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof CategorizableEntity)
      {
        return getOrdToEntity().equals(((CategorizableEntity) obj).getOrdToEntity());
      }
      return false;
    }
    
    @Override
    public int hashCode()
    {
      return getOrdToEntity().hashCode();
    }
    
    /**
     * The wrapped remote entity that receives every tag, relation and ORD call.
     */
    private final Entity entity;
  }

  /*
   *  Not used.
   */
  public void clientOpened() {}
  // The connection-interest callbacks need no action here; engage and disengage are managed
  // directly in executeGlobalIndex.
  public void clientClosed() {}

  /*
   *  Not used.
   */
  public void serverOpened() {}
  public void serverClosed() {}
  
  /*
   * For display purposes under the Niagara station.
   */
  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("niagaraSystemIndex.deviceExt");
  }
  
  /*
   * Only allowed under a NiagaraStation, and only once per station.
   */
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Any parent that is not a station type is refused with the standard parent and child message.
    if(!parent.getType().is(BNiagaraStation.TYPE))
    {
      throw new IllegalParentException("baja", 
        "IllegalParentException.parentAndChild", 
        new Object[]{parent.getType(), getType()});
    }
    
    // Any sibling of this type other than this instance throws, so a station can hold at most one
    // of these extensions.
    SlotCursor<Property> slots = parent.getProperties();
    while (slots.next(BNiagaraSystemIndexDeviceExt.class))
    {
      if (slots.get() == this) continue;
      throw new IllegalChildException(
        "niagaraSystemIndex", "niagaraSystemIndex.duplicateStationIndexer", 
        new Object[]{getType()});
    }
  }
  
  /*
   * getIcon
   */
  public BIcon getIcon() {return icon;}
  private static final BIcon icon = BIcon.std("indexService.png");

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    // The statistics appear only while running. Min shows 0 until a run replaces the
    // Long.MAX_VALUE sentinel, and the average guards against division by zero.
    if (isRunning())
    {
      out.startProps();
   
      out.trTitle("NiagaraSystemIndexDeviceExt Statistics", 2);
      out.prop("Total Global Execute attempts", String.valueOf(numGlobalExecutes));
      out.prop("Total Global Execute time", BRelTime.make(totalGlobalExecuteTime));
      long avg = (numGlobalExecutes > 0) ? totalGlobalExecuteTime / numGlobalExecutes : 0;
      out.prop("Avg Global Execute time", BRelTime.make(avg));
      long min = (minGlobalExecuteTime != Long.MAX_VALUE) ? minGlobalExecuteTime : 0;
      out.prop("Min Global Execute time", BRelTime.make(min));
      out.prop("Max Global Execute time", BRelTime.make(maxGlobalExecuteTime));
      out.prop("Total Incoming Index Export attempts", String.valueOf(numExportExecutes));
      out.prop("Total Incoming Index Export time", BRelTime.make(totalExportExecuteTime));
      avg = (numExportExecutes > 0) ? totalExportExecuteTime / numExportExecutes : 0;
      out.prop("Avg Incoming Index Export time", BRelTime.make(avg));
      min = (minExportExecuteTime != Long.MAX_VALUE) ? minExportExecuteTime : 0;
      out.prop("Min Incoming Index Export time", BRelTime.make(min));
      out.prop("Max Incoming Index Export time", BRelTime.make(maxExportExecuteTime));
      
      out.endProps();
    }
    super.spy(out);
  }

  /**
   * Update the global index statistics.
   *
   * @param startTicks the time of the starting tick
   */
  private void updateGlobalStatistics(long startTicks)
  {
    long endTicks = Clock.ticks();
    // The duration is in clock ticks, shown as milliseconds. It is also passed to the network
    // indexer's own statistics before the local counters are updated.
    long diffMs = endTicks - startTicks;

    BNiagaraNetworkSystemIndexer.updateStatistics(this, diffMs);
    
    numGlobalExecutes++;
    totalGlobalExecuteTime += diffMs;
    // The <= and >= tests let the first run set both min and max, since min starts at
    // Long.MAX_VALUE and max at 0.
    if (diffMs <= minGlobalExecuteTime)
    {
      minGlobalExecuteTime = diffMs;
    }
    if (diffMs >= maxGlobalExecuteTime)
    {
      maxGlobalExecuteTime = diffMs;
    }
  }
  
  /**
   * Update the incoming export statistics.
   *
   * @param startTicks the time of the starting tick
   */
  private void updateExportStatistics(long startTicks)
  {
    long endTicks = Clock.ticks();
    // Same bookkeeping as the global statistics, but these counts stay local and are not forwarded
    // to the network indexer.
    long diffMs = endTicks - startTicks;
    
    numExportExecutes++;
    totalExportExecuteTime += diffMs;
    if (diffMs <= minExportExecuteTime)
    {
      minExportExecuteTime = diffMs;
    }
    if (diffMs >= maxExportExecuteTime)
    {
      maxExportExecuteTime = diffMs;
    }
  }

/////////////////////////////////////////////////////////////////
// Licensing & Helper Methods
///////////////////////////////////////////////////////////////// 

  @Override
  public String getLicenseKeyPrefix() 
  {
    BDevice parentDevice;
    try
    {
      // getDevice can throw while the parent chain is incomplete, so the nearest device ancestor
      // is searched for instead.
      parentDevice = getDevice();
    }
    catch (Exception e)
    {
      parentDevice = (BDevice) DrUtil.getParent(this, BDevice.TYPE);
    }
    
    // The prefix comes from the parent device only when it is sub-licenseable; otherwise null is
    // returned, which checkLicenseForIndexing turns into an empty prefix.
    if (BISubLicenseable.isSubLicenseable(parentDevice))
    {
      return ((BISubLicenseable) parentDevice).getLicenseKeyPrefix();
    }
    
    return null;
  }
  
  @Override
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Case 501 returns null when the license check passes, or else the failure reason, falling
    // back to the literal "unlicensed" when none is available. Other codes go to the superclass.
    switch (x)
    {
      // license self check
      case 501:
      {
        try 
        {
          checkLicenseForIndexing();
          return null; // null means success in this method
        }
        catch (Exception ex)
        {
          String unlicensed = SystemIndexUtil.getFailureReason(ex);
          return unlicensed == null ? "unlicensed" : unlicensed;
        }
      }
    }
    return super.fw(x, a, b, c, d);
  }
  
  /**
   * Check that this station is licensed for indexing.
   * @return the licensed entity limit for this station.
   * @throws LocalizableRuntimeException if the system index service is missing, the station is
   * unlicensed, or the entity limit is missing or invalid.
   */
  int checkLicenseForIndexing() throws Exception
  {
    // The service is required first, so a missing service throws before any license state is read
    // or written.
    BSystemIndexService systemIndexService = getSystemIndexService(true);
    // Once the service has reported a license failure, every later call throws at once without
    // asking the service again.
    if (fatalFault != null)
    {
      throw new LocalizableRuntimeException(
          "systemIndex", 
          "systemIndex.unlicensedStation", 
          new Object[]{getDevice().getName(), fatalFault});
    }
    
    // The service is consulted until one call completes, after which checkedLicense stays true;
    // nothing in this class resets it, so later license changes are not picked up here.
    if (!checkedLicense.get())
    {
      BDevice device = getDevice();
      if (device == null)
      {
        throw new IllegalParentException("baja", 
            "IllegalParentException.parentAndChild", 
            new Object[]{"null", getType()});
      }
      
      String prefix = getLicenseKeyPrefix();
      if (prefix == null)
      {
        prefix = "";
      }
  
      // Ask the service to check the station license; null means licensed.
      fatalFault = (String) 
          systemIndexService.fw(501, 
            BISubLicenseable.getLicenseKey(this, "station.limit"),
            prefix + device.getName(), null, null);
      
      checkedLicense.set(true);
      if (fatalFault != null)
      {
        // On failure the fault cause and status are updated before throwing, so the fault is
        // visible even when the caller swallows the exception.
        Object[] args = new Object[]{getDevice().getName(), fatalFault};
        setGlobalIndexFaultCause(Lexicon.make("systemIndex").getText("systemIndex.unlicensedStation", args));
        updateStatus();
        
        throw new LocalizableRuntimeException(
            "systemIndex", 
            "systemIndex.unlicensedStation", 
            args);
      }
    }
    
    // retrieve entities limit
    String key = BISubLicenseable.getLicenseKey(this, "station.entity.limit");
    // The entity limit is parsed once per license key and cached in the static map shared by all
    // instances; the same key reuses the first parsed value.
    int entitiesPerStationLimit = BNiagaraSystemIndexDeviceExt.entitiesPerStationLimit
            .computeIfAbsent(key, k -> LicenseUtil.parseLimit(systemIndexService.getLicenseFeature(), k))
            .intValue();
    
    // A parsed limit of zero or less counts as a missing limit and is raised as an unlicensed
    // station.
    if (entitiesPerStationLimit <= 0)
    {
      String msg = Lexicon.make("systemIndex")
          .getText("systemIndex.missingEntityLimit", new Object[] { key });
      throw new LocalizableRuntimeException(
          "systemIndex", 
          "systemIndex.unlicensedStation", 
          new Object[]{getDevice().getName(), msg});
    }
    return entitiesPerStationLimit;
  }
  
  // Tag id written by convertRemoteEntity onto every remote entity that lacks it.
  private static final Id nStationId = Id.newId("n", "station");
  
  /**
   * SystemIndex context holder class. Holds the system index context
   * that is passed when writing indexed entities to the system database.
   */
  static final class SystemIndexContextHolder
  {
    /**
     * The holder class defers this lookup until the first database write, and runs it with
     * privileges so the context can be obtained whatever the caller's permissions.
     */
    public static final Context INDEX_CONTEXT = 
        AccessController.doPrivileged((PrivilegedAction<Context>) BSystemDb::getSystemIndexContext);
  }
  
  // Keyed by license key and synchronized because pulls and pushes for different stations can fill
  // it concurrently.
  private static final Map<String, Integer> entitiesPerStationLimit = Collections.synchronizedMap(new HashMap<>());
  // Set once the service has answered a license query for this instance, so the service is asked
  // again only if an earlier call threw before answering.
  private final AtomicBoolean checkedLicense = new AtomicBoolean();
  // Volatile because it is written on indexing threads and read by post, updateStatus and the
  // license check on other threads.
  private volatile String fatalFault;

  /*
   * Statistics
   */
  private long numGlobalExecutes;
  private long totalGlobalExecuteTime;
  // Long.MAX_VALUE is a sentinel for no runs yet; spy shows it as 0.
  private long minGlobalExecuteTime = Long.MAX_VALUE;
  private long maxGlobalExecuteTime;
  
  private long numExportExecutes;
  private long totalExportExecuteTime;
  // Same sentinel for incoming exports, replaced by the first completed receive.
  private long minExportExecuteTime = Long.MAX_VALUE;
  private long maxExportExecuteTime;
}
