package com.tridium.niagaraSystemIndex;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.systemIndex.BSystemIndexJob;
import com.tridium.systemIndex.BSystemIndexService;
import com.tridium.systemIndex.BSystemIndexer;
import com.tridium.systemIndex.SystemIndexLog;
import com.tridium.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * BNiagaraNetworkSystemIndexer is the global indexer that resides in the
 * BNiagaraNetworkSystemIndexSource.  It kicks off the indexing
 * for all NiagaraStations underneath the global NiagaraNetwork.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty
  (
    name = "globalIndexTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.makeHours(2)",
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.make(1)")
  ),
  @NiagaraProperty
  (
    name = "globalIndexLastResult",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY,
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")
  )
})
public final class BNiagaraNetworkSystemIndexer
  extends BSystemIndexer
  implements BIRestrictedComponent
{
/*-
 class BNiagaraNetworkSystemIndexer
-*/

  
/*-<editor-fold desc="globalIndexTimeout">-*/
  
  /**
   * Slot for the {@code globalIndexTimeout} property.
   * This property is used to limit the amount of time that
   * the global indexer will wait for all downstream NiagaraStations
   * to complete their individual indexing.
   * @see #getGlobalIndexTimeout
   * @see #setGlobalIndexTimeout
   */
  public static final Property globalIndexTimeout = 
    newProperty(0, BRelTime.makeHours(2), BFacets.make("min", BRelTime.make(1L)));

  /**
   * Get the {@code globalIndexTimeout} property.
   * This property is used to limit the amount of time that
   * the global indexer will wait for all downstream NiagaraStations
   * to complete their individual indexing.
   * @see #globalIndexTimeout
   */
  public BRelTime getGlobalIndexTimeout() { 
    return (BRelTime)get(globalIndexTimeout); 
  }

  /**
   * Set the {@code globalIndexTimeout} property.
   * This property is used to limit the amount of time that
   * the global indexer will wait for all downstream NiagaraStations
   * to complete their individual indexing.
   * @see #globalIndexTimeout
   */
  public void setGlobalIndexTimeout(BRelTime v) { 
    set(globalIndexTimeout, v, null); 
  }

/*-</editor-fold>-*/
  
/*-<editor-fold desc="globalIndexLastResult">-*/

  /**
   * Slot for the {@code globalIndexLastResult} property.
   * This property represents the state of the last Global
   * Index run in localized text.
   * @see #getGlobalIndexLastResult
   * @see #setGlobalIndexLastResult
   */
  public static final Property globalIndexLastResult = 
    newProperty(Flags.READONLY, "", BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));

  /**
   * Get the {@code globalIndexLastResult} property.
   * This property represents the state of the last Global
   * Index run in localized text.
   * @see #globalIndexLastResult
   */
  public String getGlobalIndexLastResult() { 
    return getString(globalIndexLastResult); 
  }

  /**
   * Set the {@code globalIndexLastResult} property.
   * This property represents the state of the last Global
   * Index run in localized text.
   * @see #globalIndexLastResult
   */
  public void setGlobalIndexLastResult(String v) { 
    setString(globalIndexLastResult, v, null); 
  }
  
  /*-</editor-fold>-*/
  
  /*-<editor-fold desc="type">-*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkSystemIndexer.class);
  /*-</editor-fold>-*/
  
/*-<editor-fold desc="Indexing Operations">-*/
  
  /**
   * Implements the abstract method that runs full indexing.
   * In this case, full means entire network.
   *
   * @see BSystemIndexer#executeFullIndex(SystemIndexLog, Context)
   */
  @Override
  protected void executeFullIndex(SystemIndexLog log, Context cx)
    throws Exception
  {
    checkServicesOperational(log);

    long startId = DiagnosticUtil.startIfLoggable("systemIndexer_global_executeFull");
    try
    {
      indexNiagaraStations(false /* = onlyStationsInFault */, log, cx);
    }
    finally
    {
      DiagnosticUtil.complete(startId, "systemIndexer_global_executeFull");
    }
  }

  /**
   * Indicate whether any stations within the network are in a fault state
   * and ready to retry that fault.
   */
  @Override
  public boolean shouldRetryFailedIndexes(Context cx)
  {
    // Retries are offered only when idle, so a retry never overlaps a running job.
    if (isUnoperational() || getState() != BDescriptorState.idle)
    {
      return false;
    }

    BNiagaraNetwork network = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    BDevice[] devices = network.getDevices();
    for (BDevice device : devices)
    {
      BNiagaraStation station = (BNiagaraStation) device;
      for (SlotCursor<Property> props = station.getProperties(); props.next(BNiagaraSystemIndexDeviceExt.class);)
      {
        BNiagaraSystemIndexDeviceExt deviceExt = (BNiagaraSystemIndexDeviceExt) props.get();
        // A station qualifies for retry only if faulted, reachable, able to take global queries,
        // and not faulted by an import/export conflict, which retrying cannot clear.
        if (deviceExt.isFault() &&
            !deviceExt.isDown() &&
            deviceExt.canAcceptGlobalQueries(SystemIndexLog.DEFAULT_SYSTEM_INDEX_LOG, cx) &&
            !deviceExt.getGlobalIndexFaultCause().equals(INDEX_EXPORT_ERROR_MSG))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Retries any indexes that have failed or timed out previously against the entire network.
   * 
   * @see BSystemIndexer#executeFailedIndexes(SystemIndexLog, Context)
   */
  @Override
  protected void executeFailedIndexes(SystemIndexLog log, Context cx) throws Exception
  {
    checkServicesOperational(log);

    long startId = DiagnosticUtil.startIfLoggable("systemIndexer_global_executeFailed");
    try
    {
      indexNiagaraStations(true /* = onlyStationsInFault */, log, cx);
    }
    finally
    {
      DiagnosticUtil.complete(startId, "systemIndexer_global_executeFailed");
    }
  }

  // Indexes every eligible station in parallel and waits up to globalIndexTimeout. Counters are
  // atomic or synchronized because the completion handlers run on service threads. Throws on
  // timeout or when any station failed; globalIndexLastResult is set first in both cases.
  private void indexNiagaraStations(boolean onlyStationsInFault, SystemIndexLog log, Context cx)
    throws Exception
  {
    if (log.isLoggingEnabled())
    {
      log.message("niagaraSystemIndex", "niagaraSystemIndex.job.moreDetails");
    }

    BNiagaraNetwork network = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    BDevice[] devices = network.getDevices();
    ArrayList<CompletableFuture<Void>> futures = new ArrayList<>(devices.length);
    List<String> failedStations = Collections.synchronizedList(new ArrayList<>());
    AtomicInteger totalEligibleStations = new AtomicInteger();
    AtomicInteger totalSuccessful = new AtomicInteger();
    int totalDown = 0;

    for (BDevice device : devices)
    {
      BNiagaraStation station = (BNiagaraStation) device;
      for (SlotCursor<Property> props = station.getProperties(); props.next(BNiagaraSystemIndexDeviceExt.class);)
      {
        BNiagaraSystemIndexDeviceExt deviceExt = (BNiagaraSystemIndexDeviceExt) props.get();
        // Limit by devices that can do global indexing
        if (deviceExt.canAcceptGlobalQueries(log, cx))
        {
          // Update totals for eligible devices since some may be skipped (e.g., if station is down)
          totalEligibleStations.incrementAndGet();

          /*
           * When retrying a job, we will bail early out here if we aren't in a fault state
           * or the fault state is due to an export conflict.
           */
          if (onlyStationsInFault &&
              (!deviceExt.isFault() || deviceExt.getGlobalIndexFaultCause().equals(INDEX_EXPORT_ERROR_MSG)))
          {
            // In retry mode, stations that need no retry are still tallied: down ones as down,
            // export conflicts removed from the eligible count, the rest counted as successful.
            // Example: 4 eligible, 1 down, 1 conflict, 2 healthy gives "2 of 3, 1 down".
            if (deviceExt.isDown())
            {
              totalDown++;
              if (log.isLoggingEnabled())
              {
                log.message("niagaraSystemIndex",
                    "niagaraSystemIndex.indexFailure.down",
                    new String[] { station.getStationName() });
              }
            }
            else if (deviceExt.getGlobalIndexFaultCause().equals(INDEX_EXPORT_ERROR_MSG))
            {
              totalEligibleStations.decrementAndGet();

              if (log.isLoggingEnabled())
              {
                log.message("niagaraSystemIndex",
                  "niagaraSystemIndex.indexFailure.exportExists",
                  new String[] { station.getStationName() });
              }
            }
            else
            {
              // Indicate skipped stations in total successful, since it's relevant to have for the report
              totalSuccessful.incrementAndGet();

              if (log.isLoggingEnabled())
              {
                log.message("niagaraSystemIndex",
                  "niagaraSystemIndex.indexSkipped.upToDate",
                  new String[] { station.getStationName() });
              }
            }
            continue; // nothing else to do here
          }

          // Down stations are never submitted; they count toward eligible and down but not
          // successful.
          if (!deviceExt.isDown())
          {
            // Mark the extension pending before indexing
            deviceExt.executePending();

            // A separate per-station log is kept only when FINE logging is on, so parallel
            // stations never write into the shared log directly.
            SystemIndexLog stationLog = systemIndexJobLog.isLoggable(Level.FINE) ?
              SystemIndexLog.makeJobSystemIndexLog(new BSystemIndexJob(), false) :
              SystemIndexLog.DEFAULT_SYSTEM_INDEX_LOG;

            CompletableFuture<Void> future = executeAsync( getSystemIndexService(),
                                                     () -> deviceExt.executeGlobalIndex(getOperationalIndexQueries(),
                                                                                        stationLog,
                                                                                        cx))
              .handle(
                (r, t) ->
                {
                  // We need to make sure we can update the main log safely
                  synchronized (log)
                  {
                    // combine is called from several threads at once; locking on the shared log
                    // serializes the merges.
                    log.combine(stationLog);
                  }

                  // An illegal import/export fault from niagaraDriver is not treated as a failure;
                  // the station is removed from the eligible total instead of being listed.
                  if (t != null)
                  {
                    // Get the original exception thrown by device ext when index fails
                    Throwable e = t instanceof LocalizableRuntimeException ? t : t.getCause();
                    if (e instanceof LocalizableRuntimeException &&
                      "niagaraDriver".equals(
                        ((LocalizableRuntimeException)e).getLexiconModule()) &&
                      "niagaraSystemIndex.illegalImportAndExport".equals(
                        ((LocalizableRuntimeException)e).getLexiconKey()))
                    {
                      // Exclude these stations from numbers
                      totalEligibleStations.decrementAndGet();
                    }
                    else
                    {
                      // Add station for display in the report.
                      failedStations.add(station.getStationName());
                    }
                  }
                  else
                  {
                    totalSuccessful.incrementAndGet();
                  }
                  return r;
                });

            futures.add(future);
          }
          else
          {
            totalDown++;
            if (log.isLoggingEnabled())
            {
              log.message("niagaraSystemIndex",
                "niagaraSystemIndex.indexFailure.down",
                new String[] { station.getStationName() });
            }
          }
        }

      }
    }

    // Wait for all station indexes up to the global timeout
    LocalizableRuntimeException e = null;

    // With no submitted futures there is nothing to wait for, so no timeout can occur.
    if (!futures.isEmpty())
    {
      CompletableFuture<Void> allDoneFuture =
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));

      try
      {
        // A timeout leaves the station tasks running; their handlers may still change the counters
        // after the result text has been written.
        allDoneFuture.get(getGlobalIndexTimeout().getMillis(), TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException te)
      {
        e = new LocalizableRuntimeException("niagaraSystemIndex", "niagaraSystemIndex.globalIndexTimeout", te);
      }
    }

    // The summary is written before any exception, so it reflects the counts reached so far even
    // on timeout.
    setGlobalIndexLastResult(lex.getText("niagaraSystemIndex.globalIndexStateText",
      new Object[] { totalSuccessful.get(), totalEligibleStations.get(), totalDown } ));

    // Only add failed stations if there is no timeout error.
    if (e == null && !failedStations.isEmpty())
    {
      int numFailures = failedStations.size();
      // At most five names are listed; example: 8 failures lists 5 names plus a "3 more" entry.
      int max = numFailures > MAX_DISPLAYED_FAILURES ? MAX_DISPLAYED_FAILURES : numFailures;
      StringJoiner joiner = new StringJoiner(", \n");
      for (int i=0; i < max; ++i)
      {
        joiner.add(failedStations.get(i));
      }

      if (numFailures > MAX_DISPLAYED_FAILURES)
      {
        joiner.add(lex.getText("niagaraSystemIndex.globalIndexFailure.more",
          new Integer[] { numFailures - MAX_DISPLAYED_FAILURES }));
      }

      // Failures are reported by throwing, so the job ends in a failed state.
      throw new LocalizableRuntimeException("niagaraSystemIndex",
        "niagaraSystemIndex.globalIndexFailure",
        new Object[] { numFailures, totalEligibleStations.get(), totalDown, joiner.toString() } );
    }
    else if (e != null)
    {
      // Throw the timeout exception.
      throw e;
    }
  }

  /**
   * Runs the task asynchronously through the system index service.
   */
  static CompletableFuture<Void> executeAsync(BSystemIndexService indexService, Runnable r)
  {
    return runAsync(indexService, r);
  }

/*-</editor-fold>-*/

  /**
   * Return the description for this collection as a String
   */
  @Override
  protected String getIndexDescription(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("niagaraSystemIndex.globalIndexer");
  }
  
/*-<editor-fold desc="BIRestrictedComponent">-*/
  
  /**
   * Check the parent type and ensure that we aren't a duplicate of this type
   */
  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // The indexer may only live under the network index source, and only one per parent.
    if (!parent.getType().is(BNiagaraNetworkSystemIndexSource.TYPE))
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild",
        new Object[] { parent.getType(), getType() });
    }

    BIRestrictedComponent.checkForDuplicates(parent, this, false);
  }
  
/*-</editor-fold>-*/
  
/*-<editor-fold desc="Icon">-*/

  /**
   * Get the icon
   */
  @Override
  public BIcon getIcon() { return icon; }
  
  /** The icon for this indexer */
  private static final BIcon icon =
    BIcon.make(BIcon.std("index.png"), BIcon.std("badges/import.png"));
  
/*-</editor-fold>-*/

/*-<editor-fold desc="Unlicensed implementation">-*/

  @Override
  protected String checkFatalFault()
  {
    // Licensed if every limit in at least one pair is positive; an unreadable limit counts as 0,
    // so a missing feature makes the indexer unlicensed.
    for (String[] limitPair : LICENSE_LIMIT_PAIRS)
    {
      boolean isLicensed = true;
      for (String licenseLimit : limitPair)
      {
        int limit;
        try
        {
          limit = LicenseUtil.parseLimit(getSystemIndexService().getLicenseFeature(), licenseLimit);
        }
        catch (Exception e)
        {
          limit = 0;
        }
        if (limit <= 0)
        {
          isLicensed = false;
          break;
        }
      }
      if (isLicensed)
      {
        return null;
      }
    }

    // Returning non-null marks a fatal fault carrying the localized unlicensed message.
    LOG.warning(() -> "Global Niagara Network System Indexer is unlicensed");
    return GLOBAL_UNLICENSED;
  }
  
/*-</editor-fold>-*/
  
/*-<editor-fold desc="Spy">-*/

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    if (isRunning())
    {
      out.startProps();

      out.trTitle("Global Niagara Network System Index Statistics", 2);

      long numStationIndexes = NUM_STATION_INDEX_EXECUTES.get();
      out.prop("Total index attempts on individual NiagaraStations by global initiation",
        String.valueOf(numStationIndexes));

      long totalStationIndexExecution = TOTAL_STATION_INDEX_EXECUTE_TIME.get();
      // Average is integer milliseconds and is 0 before the first run, avoiding a divide by zero.
      long avgIndexerExecute = numStationIndexes > 0 ? (totalStationIndexExecution / numStationIndexes) : 0;
      out.prop("Avg individual NiagaraStation Index time by global initiation",
        BRelTime.make(avgIndexerExecute));

      // Long.MAX_VALUE is the "no runs yet" sentinel and is shown as 0.
      long min = minStationIndexExecuteTime != Long.MAX_VALUE ? minStationIndexExecuteTime : 0l;
      out.prop("Min individual NiagaraStation Index time by global initiation",
        BRelTime.make(min));

      out.prop("Instance of Min NiagaraStation Index time by global initiation",
        minIndexExecuteStation);

      out.prop("Max individual NiagaraStation Index time by global initiation",
        BRelTime.make(maxStationIndexExecuteTime));

      out.prop("Instance of Max NiagaraStation Index time by global initiation",
        maxIndexExecuteStation);

      out.endProps();
    }
    super.spy(out);
  }

  static void updateStatistics(BComponent indexComponent, long duration)
  {
    NUM_STATION_INDEX_EXECUTES.incrementAndGet();
    TOTAL_STATION_INDEX_EXECUTE_TIME.addAndGet(duration);

    // The check and the update are not atomic, so concurrent calls may leave min/max and the
    // station name from different runs; the values are only diagnostic. Using <= and >= lets ties
    // take the latest station.
    if (duration <= minStationIndexExecuteTime)
    {
      minStationIndexExecuteTime = duration;
      minIndexExecuteStation = indexComponent.toDisplayPathString(null);
    }

    if (duration >= maxStationIndexExecuteTime)
    {
      maxStationIndexExecuteTime = duration;
      maxIndexExecuteStation = indexComponent.toDisplayPathString(null);
    }
  }

  /*-</editor-fold>-*/
  
  ///////////////////////////////////////////////////////////////////////////
  // Private Implementation
  ///////////////////////////////////////////////////////////////////////////

  // Localized text of the export conflict fault, taken from the niagaraDriver lexicon.
  private static final String INDEX_EXPORT_ERROR_MSG =
    Lexicon.make("niagaraDriver").get("niagaraSystemIndex.illegalImportAndExport", "");

  private static final int MAX_DISPLAYED_FAILURES = 5;

  private static final Lexicon lex = Lexicon.make("niagaraSystemIndex");
  private static final Logger LOG = Logger.getLogger("systemIndex");

  /**
   * License limit pairs.  The indexer is licensed if every limit of at least
   * one pair is greater than zero.
   */
  private static final String[][] LICENSE_LIMIT_PAIRS =
    {
      {"station.limit", "station.entity.limit"},
      {"edgeLite1_station.limit", "edgeLite1_station.entity.limit"}
    };

  private static final String LEXICON_ARG;
  private static final String GLOBAL_UNLICENSED;

  // Builds the list of license limit names once for the unlicensed message, one pair per line.
  static
  {
    StringJoiner sj = new StringJoiner("\n");
    for (String[] limitPair : LICENSE_LIMIT_PAIRS)
    {
      sj.add(ArrayUtil.join(limitPair, ", "));
    }

    LEXICON_ARG = sj.toString();
    GLOBAL_UNLICENSED = lex.getText("niagaraSystemIndex.globalIndexUnlicensed", new Object[] { LEXICON_ARG });
  }

  /*-<editor-fold desc="Spy Statistics">-*/

  private static final AtomicLong NUM_STATION_INDEX_EXECUTES = new AtomicLong();
  private static final AtomicLong TOTAL_STATION_INDEX_EXECUTE_TIME = new AtomicLong();
  private static volatile long minStationIndexExecuteTime = Long.MAX_VALUE;
  private static volatile String minIndexExecuteStation = "none";
  private static volatile long maxStationIndexExecuteTime = 0;
  private static volatile String maxIndexExecuteStation = "none";
  /*-</editor-fold>-*/
}
