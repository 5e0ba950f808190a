package com.tridium.systemIndex;

import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.BSystemDbService;
import com.tridium.systemDb.SystemDbConnection;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tags;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * @moduleTag systemIndex
 */
@NiagaraType
/*
 Indicates whether the indexer is enabled.
 */
@NiagaraProperty( 
  name = "enabled",
  type = "boolean", 
  defaultValue = "false",
  override = true
)
/*
 Determines whether to use a BAlarmRecord to alarm alarm on an indexing failure
 */
@NiagaraProperty( 
  name = "alarmOnFailure",
  type = "boolean", 
  defaultValue = "true"
)
/*
  Contains alarm information for the indexer. 
 */
@NiagaraProperty(
  name = "alarmSourceInfo", 
  type = "alarm:AlarmSourceInfo", 
  defaultValue = "initAlarmSourceInfo()"
)
/**
 * The index queries to use if {@link #useDefaultIndexQueries} is true.
 */
@NiagaraProperty( 
  name = "defaultIndexQueries",
  type = "BOrdList", 
  defaultValue = "BSystemIndexService.DEFAULT_INDEX_QUERY_ORDS",
  facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"),
  flags = 3
)
/**
 * Set true, the default queries will be used. Set false
 * so that only the customIndexQueries will be used.
 */
@NiagaraProperty( 
  name = "useDefaultIndexQueries",
  type = "boolean", 
  defaultValue = "true",
  facets = { @Facet(name = "BFacets.TRUE_TEXT",
                    value = "BString.make(\"%lexicon(systemIndex:systemIndex.useDefaultQueries.true)%\")"),
             @Facet(name = "BFacets.FALSE_TEXT",
                    value = "BString.make(\"%lexicon(systemIndex:systemIndex.useDefaultQueries.false)%\")")
  }
)
/**
 * Custom index queries. If {@link #useDefaultIndexQueries} is set true, these queries are appended to the
 * defaultIndexQueries. If {@link #useDefaultIndexQueries} is set to false, only the custom queries
 * will be used by this indexer.
 */
@NiagaraProperty( 
  name = "customIndexQueries",
  type = "BOrdList", 
  defaultValue = "BOrdList.NULL",
  facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")
)
@NiagaraAction(name = "retryFailedIndexes", flags = 16)
@NiagaraAction( name = "ackAlarm", parameterType = "alarm:AlarmRecord", defaultValue = "new BAlarmRecord()", 
  returnType = "baja:Boolean", flags = 4
)
public abstract class BSystemIndexer 
  extends BAbstractDescriptor
  implements BIIndexQueryProvider, BIAlarmSource
{
////////////////////////////////////////////////////////////////
// Property: enabled
////////////////////////////////////////////////////////////////

  /*-
  Indicates whether the indexer is enabled.
  -*/
  public static final Property enabled = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// Property: alarmOnFailure
////////////////////////////////////////////////////////////////

  /*-
  Determines whether to use a BAlarmRecord to alarm alarm on an indexing failure
  -*/
  public static final Property alarmOnFailure = newProperty(0, true, null);
  
  /**
   * Get the {@code alarmOnFailure} property.
   * Determines whether to use a BAlarmRecord to alarm alarm on an indexing failure
   * @see #alarmOnFailure */
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  
  /**
   * Set the {@code alarmOnFailure} property.
   * Determines whether to use a BAlarmRecord to alarm alarm on an indexing failure
   * @see #alarmOnFailure */
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

////////////////////////////////////////////////////////////////
// Property: alarmSourceInfo
////////////////////////////////////////////////////////////////

  /*-
  Contains alarm information for the indexer. 
  -*/
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

////////////////////////////////////////////////////////////////
// Property: defaultIndexQueries
////////////////////////////////////////////////////////////////

  /**
   * The index queries to use if {@link #useDefaultIndexQueries} is true.
   */
  public static final Property defaultIndexQueries = newProperty(3, BSystemIndexService.DEFAULT_INDEX_QUERY_ORDS, BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));
  
  /**
   * Get the {@code defaultIndexQueries} property.
   * The index queries to use if {@link #useDefaultIndexQueries} is true.
   * @see #defaultIndexQueries
   */
  public BOrdList getDefaultIndexQueries() { return (BOrdList)get(defaultIndexQueries); }
  
  /**
   * Set the {@code defaultIndexQueries} property.
   * The index queries to use if {@link #useDefaultIndexQueries} is true.
   * @see #defaultIndexQueries
   */
  public void setDefaultIndexQueries(BOrdList v) { set(defaultIndexQueries, v, null); }

////////////////////////////////////////////////////////////////
// Property: useDefaultIndexQueries
////////////////////////////////////////////////////////////////

  /**
   * Set true, the default queries will be used. Set false
   * so that only the customIndexQueries will be used.
   */
  public static final Property useDefaultIndexQueries = newProperty(0, true, BFacets.make(BFacets.make("trueText", BString.make("%lexicon(systemIndex:systemIndex.useDefaultQueries.true)%")), BFacets.make("falseText", BString.make("%lexicon(systemIndex:systemIndex.useDefaultQueries.false)%"))));
  
  /**
   * Get the {@code useDefaultIndexQueries} property.
   * Set true, the default queries will be used. Set false
   * so that only the customIndexQueries will be used.
   * @see #useDefaultIndexQueries
   */
  public boolean getUseDefaultIndexQueries() { return getBoolean(useDefaultIndexQueries); }
  
  /**
   * Set the {@code useDefaultIndexQueries} property.
   * Set true, the default queries will be used. Set false
   * so that only the customIndexQueries will be used.
   * @see #useDefaultIndexQueries
   */
  public void setUseDefaultIndexQueries(boolean v) { setBoolean(useDefaultIndexQueries, v, null); }

////////////////////////////////////////////////////////////////
// Property: customIndexQueries
////////////////////////////////////////////////////////////////

  /**
   * Custom index queries. If {@link #useDefaultIndexQueries} is set true, these queries are appended to the
   * defaultIndexQueries. If {@link #useDefaultIndexQueries} is set to false, only the custom queries
   * will be used by this indexer.
   */
  public static final Property customIndexQueries = newProperty(0, BOrdList.NULL, BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));
  
  /**
   * Get the {@code customIndexQueries} property.
   * Custom index queries. If {@link #useDefaultIndexQueries} is set true, these queries are appended to the
   * defaultIndexQueries. If {@link #useDefaultIndexQueries} is set to false, only the custom queries
   * will be used by this indexer.
   * @see #customIndexQueries
   */
  public BOrdList getCustomIndexQueries() { return (BOrdList)get(customIndexQueries); }
  
  /**
   * Set the {@code customIndexQueries} property.
   * Custom index queries. If {@link #useDefaultIndexQueries} is set true, these queries are appended to the
   * defaultIndexQueries. If {@link #useDefaultIndexQueries} is set to false, only the custom queries
   * will be used by this indexer.
   * @see #customIndexQueries
   */
  public void setCustomIndexQueries(BOrdList v) { set(customIndexQueries, v, null); }

////////////////////////////////////////////////////////////////
// Action: retryFailedIndexes
////////////////////////////////////////////////////////////////

  public static final Action retryFailedIndexes = newAction(16, null);
  
  /**
   * Invoke the {@code retryFailedIndexes} action.
   * @see #retryFailedIndexes
   */
  public void retryFailedIndexes() { invoke(retryFailedIndexes, null, null); }

////////////////////////////////////////////////////////////////
// Action: ackAlarm
////////////////////////////////////////////////////////////////

  /*
   Ack alarm for this indexer.
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  
  /**
   * Invoke the {@code ackAlarm} action.
   * Ack alarm for this indexer.
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemIndexer.class);

////////////////////////////////////////////////////////////////
// BSystemIndexer
////////////////////////////////////////////////////////////////

  public static final Logger systemIndexJobLog = Logger.getLogger("systemIndex.job");

  static final Lexicon LEXICON = Lexicon.make(BSystemIndexer.class);
  
  ///////////////////////////////////////////////////////////////////////
  // Queries & Properties
  ///////////////////////////////////////////////////////////////////////
  
  /**
   * Get the index queries for this indexer. The operational index queries depend on {@link #useDefaultIndexQueries}.
   *    
   * If {@link #useDefaultIndexQueries} is true, the returned ordList
   * will include {@link #defaultIndexQueries}, {@link #customIndexQueries},
   * or both, depending on if custom queries exist.
   *    
   * If {@link #useDefaultIndexQueries} is false, the indexer will index
   * using only the ords in {@link #customIndexQueries}.
   *
   */
  @Override
  public final BOrdList getOperationalIndexQueries()
  {
    return computeIndexQueries(getCustomIndexQueries(), getDefaultIndexQueries(), getUseDefaultIndexQueries());
  }

  ///////////////////////////////////////////////////////////////////////
  // Properties Implementation
  ///////////////////////////////////////////////////////////////////////
  
  static BOrdList computeIndexQueries(BOrdList customQueries, BOrdList defaultQueries, boolean useDefaultQueries)
  {
    // With defaults on and no custom queries, the default list is returned as is. Otherwise both
    // lists are merged, defaults first, and duplicate ords are dropped while first-seen order is
    // kept.
    if (useDefaultQueries)
    {
      if (customQueries.isNull())
      {
        return defaultQueries;
      }

      // Sizing the LinkedHashSet with the ceil of combined sizes divided by
      // load factor (0.75) makes sure initial capacity is large enough to hold
      // all elements without being rehashed
      Set<BOrd> mergedOrds = new LinkedHashSet<>((int)Math.ceil((customQueries.size() + defaultQueries.size()) / 0.75));

      defaultQueries.iterator().forEachRemaining(mergedOrds::add);

      customQueries.iterator().forEachRemaining(mergedOrds::add);

      return BOrdList.make(mergedOrds.toArray(new BOrd[mergedOrds.size()]));
    }

    // With defaults off only the custom list is used, and it may be BOrdList.NULL, meaning no
    // queries.
    return customQueries;
  }

  static void checkDefaultIndexQueries(BComponent component, String defaultIndexQueriesPropName, String customIndexQueriesPropName)
  {
    Property defaultIndexQueriesProp = component.getProperty(defaultIndexQueriesPropName);
    BValue defaultValue = defaultIndexQueriesProp.getDefaultValue();
    // The default queries are fixed; any differing value is reset to the property default and
    // logged at severe, pointing the user to the custom property.
    if (!component.get(defaultIndexQueriesProp).equals(defaultValue))
    {
      component.set(defaultIndexQueriesProp, defaultValue);
      BSystemIndexService.log.severe("An attempt was made to modify the default index queries for "
        + component.toDisplayPathString(null)
        + ". This change is not allowed and has been reverted. Please modify the "
        + component.getDisplayName(component.getProperty(customIndexQueriesPropName),  null) + " property instead.");
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // Indexing Implementation Methods
  ///////////////////////////////////////////////////////////////////////
  
  /**
   * Carry out the indexing and indicate whether the action was a success or a failure.
   * 
   * @param log A index log for writing results to
   * @param cx A context
   * @throws Exception
   */
  protected abstract void executeFullIndex(SystemIndexLog log, Context cx) throws Exception;

  /**
   * Returns true if the indexer should attempt to retry failed indexes.
   * @param cx context or null
   */
  public boolean shouldRetryFailedIndexes(Context cx)
  {
    // Retrying is only worthwhile when the indexer is usable, faulted from an earlier failure and
    // not already busy.
    return !isUnoperational() && isFault() && getState() == BDescriptorState.idle;
  }

  /**
   * Retry to execute any failed partial-indexing. Default implementation just calls executeFullIndex
   * while the indexer is operational. Override to add index-specific functionality.
   *
   * @param log A index log for writing results to
   * @throws Exception
   */
  protected void executeFailedIndexes(SystemIndexLog log, Context cx) throws Exception
  {
    if (!isUnoperational())
    {
      executeFullIndex(log, cx);
    }
  }

  /**
   * Execute the full index for this indexer.
   */
  public final void doExecute()
  {
    doExecute(null);
  }

  /**
   * Execute the full index for this indexer, updating its state, alarms and statistics.
   *
   * @param cx an optional context for retrieving the indexer's description
   */
  public final void doExecute(Context cx)
  {
    if (isUnoperational())
    {
      return;
    }

    long startTicks = Clock.ticks();

    try
    {
      runIndex(Lexicon.make(TYPE.getModule(), cx).getText("systemIndex.job.fullIndex", new Object[]{getIndexDescription(cx)}), cx, (log, context) -> {
        try
        {
          executeInProgress();

          if (log.isLoggingEnabled())
          {
            log.start("systemIndex", "systemIndex.job.startFullIndex", new String[] {toDisplayPathString(cx), BSystemIndexer.this.getOperationalIndexQueries().toString(cx)});
          }

          executeFullIndex(log, context);

          executeOk();

          if (log.isLoggingEnabled())
          {
            log.success("systemIndex", "systemIndex.job.completeFullIndex", new String[]{toDisplayPathString(cx), BSystemIndexer.this.getOperationalIndexQueries().toString(cx)});
          }
        }
        catch (Exception e)
        {
          // State, fault cause and alarm are updated before logging and rethrowing, so the indexer
          // is idle and faulted even if the caller drops the exception.
          executeFail(e);

          if (log.isLoggingEnabled())
          {
            log.failed("systemIndex", "systemIndex.job.failedFullIndex", new String[]{toDisplayPathString(cx), BSystemIndexer.this.getOperationalIndexQueries().toString(cx)}, e);
          }

          throw convertIndexException(e);
        }
      });
    }
    finally
    {
      // Statistics are recorded in finally, so failed runs count toward attempts and times. Runs
      // skipped because the indexer is unoperational return earlier and are not counted.
      updateStatistics(startTicks, false);
    }
  }

  /**
   * Retry to execute any failed partial-indexing for this indexing component by running
   * {@link #executeFailedIndexes(SystemIndexLog, Context)}, updating its state, alarms and statistics.
   */
  public final void doRetryFailedIndexes(Context cx)
  {
    if (isUnoperational())
    {
      return;
    }
    
    long startTicks = Clock.ticks();

    try
    {
      runIndex(Lexicon.make(TYPE.getModule(), cx).getText("systemIndex.job.retryFailedIndex", new Object[]{getIndexDescription(cx)}), cx, (log, context) -> {
        try
        {
          executeInProgress();

          if (log.isLoggingEnabled())
          {
            log.start("systemIndex", "systemIndex.job.startRetryIndex", new String[] {toDisplayPathString(cx), getOperationalIndexQueries().toString(cx)});
          }

          executeFailedIndexes(log, context);

          executeOk();

          if (log.isLoggingEnabled())
          {
            log.success("systemIndex", "systemIndex.job.completeRetryIndex", new String[] {toDisplayPathString(cx), getOperationalIndexQueries().toString(cx)});
          }
        }
        catch (Exception e)
        {
          executeFail(e);

          if (log.isLoggingEnabled())
          {
            log.failed("systemIndex", "systemIndex.job.failedRetryIndex", new String[] {toDisplayPathString(cx), getOperationalIndexQueries().toString(cx)}, e);
          }

          throw convertIndexException(e);
        }
      });
    }
    finally
    {
      // Same as the full run, but counted under retry statistics.
      updateStatistics(startTicks, true);
    }
  }

  /**
   * The execute and retryFailedIndexes actions are only run while the indexer is idle and operational;
   * the index queries are validated and the state set to pending before the action is run asynchronously
   * on the system index service's executor. Other actions are run asynchronously right away.
   */
  public final IFuture post(Action action, BValue arg, Context cx)
  {
    if (!execute.equals(action) && !retryFailedIndexes.equals(action))
    {
      return postAsync(action, arg, cx);
    }

    // Execute and retry are accepted only when operational and idle. Otherwise null is returned
    // and nothing runs, which prevents overlapping index runs.
    if (!isUnoperational() && getState() == BDescriptorState.idle)
    {
      // lastAttempt is stamped before validation, so rejected queries still count as an attempt.
      setLastAttempt(Clock.time());

      try
      {
        validateIndexQueries(cx);
      }
      catch (LocalizableException | LocalizableRuntimeException e)
      {
        // Localized validation errors keep their own message. Any other validation failure is
        // reported with the generic malformed-queries text.
        executeFail(e);
        return null;
      }
      catch (Exception e)
      {
        executeFail(Lexicon.make(TYPE.getModule(), cx).getText("systemIndex.malformedIndexQueries"));
        return null;
      }

      // Pending and the in-progress flag are set before posting. A second post arriving meanwhile
      // sees a non-idle state and is dropped.
      setState(BDescriptorState.pending);
      executionInProgress.set(true);

      try
      {
        return postAsync(action, arg, cx);
      }
      catch (Exception e)
      {
        // If posting fails, for example with NotRunningException from runAsync, the indexer is
        // returned to idle with a fault unless something already reset it, so it does not stay
        // stuck in pending.
        if (getState() != BDescriptorState.idle)
        {
          executeFail(e);
        }
        throw e;
      }
    }

    return null;
  }

  protected final IFuture postExecute(Action action, BValue arg, Context cx)
  {
    postAsync(action, arg, cx);
    return null;
  }

  protected IFuture postAsync(Action action, BValue arg, Context cx)
  {
    runAsync(getSystemIndexService(), new Invocation(this, action, arg, cx));
    return null;
  }

  /**
   * Runs the given task on the system index service's executor.
   *
   * @throws NotRunningException if the service is missing or not operational
   */
  protected static CompletableFuture<Void> runAsync(BSystemIndexService indexService, Runnable r)
  {
    // A missing or non-operational service, or a null executor, all end in NotRunningException
    // rather than a null-pointer failure.
    Executor defaultExecutor = indexService != null && indexService.isOperational() ? indexService.getExecutor() : null;

    if (defaultExecutor == null)
    {
      throw new NotRunningException(LEXICON.getText("systemIndex.inoperableSystemIndex"));
    }

    return CompletableFuture.runAsync(r, defaultExecutor);
  }

  /**
   * Performs the actual work of the indexing.
   *
   * @param indexName the name of the index
   * @param cx current context, can be null
   * @param indexOperation a consumer that performs the indexing, receives the system index log and provided context
   */
  public static void runIndex(String indexName, Context cx, BiConsumer<SystemIndexLog, Context> indexOperation)
  {
    BSystemIndexJob job = null;
    SystemIndexLog log;

    // A visible job is only created when the "systemIndex.job" logger is at FINE. Otherwise
    // results go to the shared default log and no job exists to mark success or failure.
    if (systemIndexJobLog.isLoggable(Level.FINE))
    {
      job = new BSystemIndexJob(indexName);
      log = SystemIndexLog.makeJobSystemIndexLog(job, true);

      job.submit(cx);

      log.message(indexName);
    }
    else
    {
      log = SystemIndexLog.DEFAULT_SYSTEM_INDEX_LOG;
    }

    try
    {
      indexOperation.accept(log, cx);

      if (job != null)
      {
        job.success();
      }
    }
    catch (Throwable t)
    {
      if (job != null)
      {
        job.failed(t);
      }

      // The failure is rethrown after marking the job, so callers still see it.
      throw t;
    }
  }

  // Checked exceptions are wrapped so they can leave the BiConsumer lambda. LocalizableException
  // keeps its module, key and arguments, and anything else becomes a BajaRuntimeException carrying
  // its message.
  public static RuntimeException convertIndexException(Exception e)
  {
    if (e instanceof RuntimeException)
    {
      return (RuntimeException)e;
    }

    if (e instanceof LocalizableException)
    {
      LocalizableException localizable = (LocalizableException)e;

      return new LocalizableRuntimeException(localizable.getLexiconModule(), localizable.getLexiconKey(), localizable.getLexiconArguments(), e);
    }

    return new BajaRuntimeException(e.getLocalizedMessage(), e);
  }

  /**
   * Replaces the station's entities in the system database with the given index results,
   * retrying when adding the entities fails.
   * @param stationName
   * @param indexResults
   * @param log
   * @throws Exception
   */
  public static void systemIndexToSystemDb(String stationName, Supplier<Stream<Entity>> indexResults, SystemIndexLog log, Context cx) throws Exception
  {
    checkServicesOperational(log);

    BSystemDbService systemDbService = (BSystemDbService)Sys.getService(BSystemDbService.TYPE);

    // Deduplicates per-entity log lines for this whole call, including retries.
    Set<BOrd> logCache = new HashSet<>();

    /* The way max retries are used:
       0 (or less) = A single indexing attempt and do no retries.
       1 = A single indexing attempt with one retry on failed.
       2 = A single indexing attempt with up to two retries on failed etc...

       By default, max retries is set to 2. You can change this with the systemIndex.retry
       system property. */
    int numAttempts = MAX_RETRY > 0 ? MAX_RETRY + 1 : 1;

    BSystemDb systemDb = systemDbService.getSystemDatabase();

    try (SystemDbConnection conn = systemDb.makeConnection(cx))
    {
      // Each attempt first removes all of the station's entities and then re-adds them, so a retry
      // starts from an empty station rather than stacking partial results. With MAX_RETRY 2 the
      // loop runs at most 3 times.
      for (int attempts = 0; attempts < numAttempts; attempts++)
      {
        try
        {
          // Remove the station's existing entities before adding them again
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
            conn.removeStationEntities(new String[]{stationName});
            return null;
          });

          AtomicInteger counter = new AtomicInteger(0);
          // The supplier is called again on every attempt because a Stream can be consumed only
          // once. It must therefore hand back a fresh stream each time.
          try (Stream<Entity> entityStream = indexResults.get())
          {
            Stream<Entity> entities = entityStream.filter(entity -> {
              Tags tags = entity.tags();

              return !SystemIndexUtil.hasVirtualTypeTag(tags) && !SystemIndexUtil.hasAnyMatchingTagId(tags, FILTERED_OUT_IDS);
            });

            if (log.isLoggingEnabled())
            {
              // Counting and per-entity logging are attached with peek, so they run only as
              // addEntities consumes the stream. The counter reflects entities actually pulled
              // through the filter.
              entities = entities.peek(entity -> {
                counter.incrementAndGet();

                if (log.isLoggingIndividualEntityRecords())
                {
                  BOrd ord = null;

                  if (entity instanceof BINavNode)
                  {
                    ord = ((BINavNode)entity).getNavOrd();

                    if (ord != null)
                    {
                      ord = ord.relativizeToSession();
                    }
                  }

                  if (ord == null)
                  {
                    ord = entity.getOrdToEntity().orElse(null);
                  }

                  // logCache lives across all attempts, so an ord logged in one attempt is not
                  // logged again on a retry. A null ord is cached too and is logged at most once.
                  if (!logCache.contains(ord))
                  {
                    log.message("systemIndex", "systemIndex.job.indexedEntity", String.valueOf(ord));
                    logCache.add(ord);
                  }
                }
              });
            }

            Stream<Entity> relativizedEntities = entities;

            AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
              conn.addEntities(relativizedEntities);
              return null;
            });
          }

          if (log.isLoggingEnabled())
          {
            // Runs only after a successful add. A failed attempt never reports a count.
            log.message("systemIndex", "systemIndex.job.entitiesIndexed", new String[] {counter.toString(), stationName});
          }

          break;
        }
        catch (Exception e)
        {
          Throwable temp = e;
          boolean doARetry = false;

          // Retries are only considered while attempts remain. On the last attempt every exception
          // goes straight to the failure path below.
          if (attempts < numAttempts - 1)
          {
            // Only an AddEntityException somewhere in the cause chain triggers a retry. The
            // top-level exception itself is never tested, so an AddEntityException thrown directly
            // is treated as a general failure.
            while (temp.getCause() != null)
            {
              //Retry found targeted exception
              if (temp.getCause() instanceof SystemDbConnection.AddEntityException)
              {
                if (log.isLoggingEnabled())
                {
                  // Logs the retry number against the allowed retries, e.g. "1" of "2" after the
                  // first failed attempt when MAX_RETRY is 2.
                  log.message("systemIndex", "systemIndex.job.retryIndex", new String[] {String.valueOf(attempts + 1), String.valueOf(numAttempts - 1)});
                }

                if (BSystemIndexService.log.isLoggable(Level.WARNING))
                {
                  BSystemIndexService.log.log(Level.WARNING, LEXICON.getText("systemIndex.job.retryIndex", new Object[] { String.valueOf(attempts + 1), String.valueOf(numAttempts - 1) }), e);
                }

                doARetry = true;
                break;
              }

              temp = temp.getCause();
            }
          }

          if (doARetry)
          {
            continue;
          }

          //General/Unexpected Exception or no retries left
          if (log.isLoggingEnabled())
          {
            log.failed("systemIndex", "systemIndex.job.failureToAdd", e);
          }

          throw e;
        }
      }
    }
  }

  public void executeOk()
  {
    // An empty fault cause marks success. The fault bit itself is recomputed by updateStatus from
    // the last failure and last success times.
    setFaultCause("");
    setLastSuccess(Clock.time());
    setState(BDescriptorState.idle);
    executionInProgress.set(false);

    // toNormal is only sent when an alarm was raised earlier. Bit 8 is the alarm status bit
    // cleared here.
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);

      // clear the alarm bit
      setStatus(BStatus.make(getStatus(), 8, false));
    }

    updateStatus();
  }

  public final void executeFail(Throwable ex)
  {
    executeFail(SystemIndexUtil.getFailureReason(ex));
  }

  public final void executeFail(String reason)
  {
    if (reason == null)
    {
      reason = "";
    }

    setLastFailure(Clock.time());
    setFaultCause(reason);
    setState(BDescriptorState.idle);
    executionInProgress.set(false);

    // At most one offnormal alarm is raised until a success clears the alarm bit. Repeated
    // failures only update the fault cause and time.
    if (getAlarmOnFailure() && !getStatus().isAlarm())
    {
      boolean ackRequired = processAlarmOffNormal(alarmSupport, getAlarmSourceInfo(), reason);

      // set the alarm bit, and the unacked alarm bit if an ack is required
      int newStatus = getStatus().getBits();
      // Bit 8 marks alarm. 0x80 marks unacked and is set only when the alarm class needs an ack.
      newStatus |= 8;
      if (ackRequired)
      {
        newStatus |= 0x80;
      }

      setStatus(BStatus.make(newStatus));
    }

    updateStatus();
  }

  @Override
  public final void executeInProgress()
  {
    super.executeInProgress();

    executionInProgress.set(true);
  }

////////////////////////////////////////////////////////////////
// Alarming
////////////////////////////////////////////////////////////////

  public final BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    processAlarmAck(alarmSupport, ackRequest);

    // Clear the unacked alarm bit
    setStatus(BStatus.make(getStatus(), 128, false));

    return BBoolean.TRUE;
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();

    asi.setSourceName(BFormat.make("%parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(systemIndex:systemIndexFail)%"));
    asi.setToNormalText(BFormat.make("%lexicon(systemIndex:systemIndexSuccess)%"));

    return asi;
  }

  // Alarm helpers log and swallow every Throwable so an alarm problem never changes the index
  // outcome or state transitions.
  static void processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    try
    {
      support.ackAlarm(ackRequest);
    }
    catch (Throwable e)
    {
      BSystemIndexService.log.log(Level.WARNING, "Failed to ack alarm for " + support.getSourceOrd(), e);
    }
  }

  static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      support.toNormal((Context)null);
    }
    catch (Throwable e)
    {
      BSystemIndexService.log.log(Level.WARNING, "Failed to send toNormal alarm for " + support.getSourceOrd(), e);
    }
  }

  static boolean processAlarmOffNormal(AlarmSupport support, BAlarmSourceInfo info, String reason)
  {
    boolean ackRequired = false;

    try
    {
      ackRequired = support.isAckRequired(BSourceState.offnormal);

      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);

      String msgText = alarmData.gets("msgText", "");

      // The failure reason is added on a new line after the configured offnormal text. An empty
      // msgText yields a leading newline.
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));

      support.newOffnormalAlarm(alarmData);
    }
    catch (Throwable e)
    {
      BSystemIndexService.log.log(Level.WARNING, "Failed to send offNormal alarm for " + support.getSourceOrd(), e);
    }

    return ackRequired;
  }

    public final Optional<BSystemIndexSource> getSystemIndexSource() {
        BComplex parent = getParent();

        while (parent != null) {
            if (parent.getType().is(BSystemIndexSource.TYPE)) {
                return Optional.of(((BSystemIndexSource)parent));
            }

            parent = parent.getParent();
        }

        return Optional.empty();
    }

//////////////////////////////////////////////////////////////////////////////
// BSystemIndexer
//////////////////////////////////////////////////////////////////////////////


  /*
   * Resolves the service relative to this component while mounted.
   */
  public final BSystemIndexService getSystemIndexService()
  {
    // When unmounted the ord is resolved without a base.
    return (BSystemIndexService)(isMounted() ?
      BOrd.make("service:systemIndex:SystemIndexService").get(this)
      : BOrd.make("service:systemIndex:SystemIndexService").get(null));
  }

  public final BSystemDbService getSystemDbService()
  {
    return (BSystemDbService) BOrd.make("service:systemDb:SystemDbService").get(this);
  }

  ////////////////////////////////////////////////////////////////////////
  // Description
  ////////////////////////////////////////////////////////////////////////

  protected String getIndexDescription(Context cx)
  {
    return toDisplayPathString(cx);
  }

  ////////////////////////////////////////////////////////////////////////
  // Status/Fault
  ////////////////////////////////////////////////////////////////////////
  public final boolean isFault()
  {
    return getStatus().isFault();
  }

  public final boolean isDisabled()
  {
    return getStatus().isDisabled();
  }

  public final boolean isUnoperational()
  {
    // Unoperational means fatal or disabled. Either way execute and retry return without running
    // or recording statistics.
    return fatalFault || isDisabled();
  }

  public final void updateStatus()
  {
    int newStatus = getStatus().getBits();

    BStatus serviceStatus;

    // Status follows the enclosing BSystemIndexSource when there is one, otherwise the service. An
    // unresolvable service counts as fault.
    final Optional<BSystemIndexSource> source = getSystemIndexSource();

    if (source.isPresent())
    {
      serviceStatus = source.get().getStatus();
    }
    else
    {
      try
      {
        serviceStatus = getSystemIndexService().getStatus();
      }
      catch (UnresolvedException e)
      {
        serviceStatus = BStatus.fault;
      }
    }

    // disabled bit
    if (getEnabled() && !serviceStatus.isDisabled())
    {
      newStatus &= ~1;
    }
    else
    {
      newStatus |= 1;
    }

    // down bit
    if (serviceStatus.isDown())
    {
      newStatus |= 4;
    }
    else
    {
      newStatus &= ~4;
    }

    // fault bit
    if (isFatalFault() || (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess())) || serviceStatus.isFault())
    {
      newStatus |= 2;
    }
    else
    {
      newStatus &= ~2;
    }

    // Skips the set when nothing changed, avoiding needless change events.
    if (newStatus == getStatus().getBits())
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
  }

  /**
   * @return A string describing the reason for the fatalFault or null for no problem.
   */
  protected String checkFatalFault()
  {
    return null;
  }

  public final boolean isFatalFault()
  {
    return fatalFault;
  }

  private void computeFatalFault()
  {
    BSystemIndexService systemIndexService = null;
    try
    {
      systemIndexService = getSystemIndexService();
    }
    catch (Exception ex)
    {
    }

    // Without a resolvable service, the indexer is only fatal when the systemDb or systemIndex
    // license feature check fails. Otherwise it falls through to the subclass check.
    if (systemIndexService == null)
    {
      try
      {
        // Feature checks throw when unlicensed, and any such exception is treated as fatal.
        Sys.getLicenseManager().getFeature("tridium", "systemDb").check();
        Sys.getLicenseManager().getFeature("tridium", "systemIndex").check();
      }
      catch (Exception e)
      {
        // fatalFault is only ever set to true. Nothing shown clears it, so it remains fatal for
        // the life of this instance.
        fatalFault = true;
        setFaultCause(LEXICON.getText("systemIndex.inoperableSystemIndex"));
        return;
      }
    }
    else if (systemIndexService.isFatalFault())
    {
      fatalFault = true;
      setFaultCause(LEXICON.getText("systemIndex.inoperableSystemIndex") + ": " + systemIndexService.getFaultCause());
      return;
    }

    String fatalCause = checkFatalFault();
    if (fatalCause != null)
    {
      fatalFault = true;
      setFaultCause(fatalCause);
      return;
    }

    setFaultCause("");
  }

  /**
   * Checks that the SystemDb and SystemIndex services are present and operational.
   * @param log log to report failures to, may be null
   * @throws LocalizableRuntimeException if a service is missing or not operational
   */
  public static void checkServicesOperational(SystemIndexLog log)
  {
    BSystemDbService systemDbService;

    try
    {
      systemDbService = (BSystemDbService)Sys.getService(BSystemDbService.TYPE);
    }
    catch (Exception e)
    {
      if (log != null && log.isLoggingEnabled())
      {
        log.failed("systemIndex", "systemIndex.missingSystemDb");
      }
      // Every missing or non-operational service both logs, when a log is given, and throws a
      // localized exception, so callers get a readable cause.
      throw new LocalizableRuntimeException("systemIndex", "systemIndex.missingSystemDb", e);
    }

    if (!systemDbService.isOperational())
    {
      if (log != null && log.isLoggingEnabled())
      {
        log.failed("systemIndex", "systemIndex.inoperableSystemDb");
      }
      throw new LocalizableRuntimeException("systemIndex", "systemIndex.inoperableSystemDb");
    }

    BSystemIndexService systemIndexService;

    try
    {
      systemIndexService = (BSystemIndexService)Sys.getService(BSystemIndexService.TYPE);
    }
    catch (Exception ignore)
    {
      if (log != null && log.isLoggingEnabled())
      {
        log.failed("systemIndex", "systemIndex.missingSystemIndex");
      }
      throw new LocalizableRuntimeException("systemIndex", "systemIndex.missingSystemIndex");
    }

    if (!systemIndexService.isOperational())
    {
      if (log != null && log.isLoggingEnabled())
      {
        log.failed("systemIndex", "systemIndex.inoperableSystemIndex");
      }
      throw new LocalizableRuntimeException("systemIndex", "systemIndex.inoperableSystemIndex");
    }
  }

////////////////////////////////////////////////////////////////////////////
// Descriptor
////////////////////////////////////////////////////////////////////////////

  /**
   * Permit this descriptor to only be child of a BSystemIndexService or a BSystemIndexSource
   */
  public final boolean isParentLegal(BComponent parent)
  {
    // Restricts placement to the service or an index source. getSystemIndexSource and updateStatus
    // rely on that parent chain.
    return parent.getType().is(BSystemIndexService.TYPE) || parent.getType().is(BSystemIndexSource.TYPE);
  }

  /**
   * Handles the framework callbacks for property changes, start and steady state.
   */
  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch(x)
    {
      // Callback code 23 is answered with null here and not passed to the superclass.
      case 23:
        return null;
      case 2:
        return fwChanged((Property)a, b, c, d);
      case 11:
        return fwStarted(a, b, c, d);
      case 20:
        fwSteadyState();
        break;
    }

    return super.fw(x, a, b, c, d);
  }

  private Object fwStarted(Object a, Object b, Object c, Object d)
  {
    // Fatal fault and alarm support are set up before the superclass start, so code run from it
    // can use alarmSupport.
    computeFatalFault();

    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());

    checkDefaultIndexQueries(this, defaultIndexQueries.getName(), customIndexQueries.getName());

    super.fw(11, a, b, c, d);

    // When starting after the station is already at steady state, the steady-state callback will
    // not arrive, so it is run directly.
    if (Sys.atSteadyState())
    {
      fwSteadyState();
    }

    return null;
  }

  private void fwSteadyState()
  {
    // A state left non-idle with no run in progress, such as pending saved before a restart, is
    // reset and a full index is requested again.
    if (getState() != BDescriptorState.idle)
    {
      if (!executionInProgress.get())
      {
        setState(BDescriptorState.idle);

        execute();
      }
    }
  }

  private Object fwChanged(Property prop, Object a, Object b, Object c)
  {
    if (isRunning())
    {
      // Edits to the default queries are reverted while running and not passed on to the
      // superclass.
      if (prop.equals(defaultIndexQueries))
      {
        checkDefaultIndexQueries(this, defaultIndexQueries.getName(), customIndexQueries.getName());
        return null;
      }
    }

    return super.fw(2, prop, a, b, c);
  }



  ////////////////////////////////////////////////////////////////////////
  // Spy
  ////////////////////////////////////////////////////////////////////////

  /**
   * Adds the indexing statistics of this descriptor to the SpyWriter output.
   * @param out
   * @throws Exception
   */
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    if (isRunning())
    {
      out.startProps();
      out.trTitle("SystemIndexer Statistics", 2);
      out.prop("Total ExecuteFull attempts", String.valueOf(numExecutes));
      out.prop("Total ExecuteFull time", BRelTime.make(totalExecuteTime));
      long avgIndexerExecute = numExecutes > 0 ? totalExecuteTime / numExecutes : 0L;
      out.prop("Avg ExecuteFull time", BRelTime.make(avgIndexerExecute));
      // Long.MAX_VALUE means no run has been recorded yet, so the minimum is shown as 0.
      long min = minExecuteTime != Long.MAX_VALUE ? minExecuteTime : 0L;
      out.prop("Min ExecuteFull time", BRelTime.make(min));
      out.prop("Max ExecuteFull time", BRelTime.make(maxExecuteTime));
      out.prop("Total Retry attempts", String.valueOf(numRetries));
      out.prop("Total Retry time", BRelTime.make(totalRetryTime));
      long avgIndexerRetry = numRetries > 0 ? totalRetryTime / numRetries : 0L;
      out.prop("Avg Retry time", BRelTime.make(avgIndexerRetry));
      min = minRetryTime != Long.MAX_VALUE ? minRetryTime : 0L;
      out.prop("Min Retry time", BRelTime.make(min));
      out.prop("Max Retry time", BRelTime.make(maxRetryTime));
      out.endProps();
    }

    super.spy(out);
  }


  private void updateStatistics(long startTicks, boolean retry)
  {
    long duration = Clock.ticks() - startTicks;

    BSystemIndexService.updateStatistics(this, duration, retry);

    if (retry)
    {
      numRetries++;
      totalRetryTime += duration;

      // Statistics fields are updated without synchronization. They are only read for spy output.
      if (duration <= minRetryTime)
      {
        minRetryTime = duration;
      }

      if (duration >= maxRetryTime)
      {
        maxRetryTime = duration;
      }
    }
    else
    {
      numExecutes++;
      totalExecuteTime += duration;

      if (duration <= minExecuteTime)
      {
        minExecuteTime = duration;
      }

      if (duration >= maxExecuteTime)
      {
        maxExecuteTime = duration;
      }
    }
  }

  // Read once at class load; "systemIndex.retry" defaults to 2, giving 3 attempts. A negative or
  // zero value still allows one attempt, so a change needs a restart to take effect.
  private static final int MAX_RETRY = (int) AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("systemIndex.retry", 2));

  // Indexer Life Cycle Fields
  private AlarmSupport alarmSupport; // late init in fwstarted

  private static final Set<Id> FILTERED_OUT_IDS = Collections.singleton(Id.newId("systemIndex:excluded"));

  // Indexer Statistic Fields
  private long numExecutes;
  private long totalExecuteTime;
  private long minExecuteTime = Long.MAX_VALUE;
  private long maxExecuteTime;

  private long numRetries;
  private long totalRetryTime;
  private long minRetryTime = Long.MAX_VALUE;
  private long maxRetryTime;

  private volatile boolean fatalFault;

  private final AtomicBoolean executionInProgress = new AtomicBoolean();
}
