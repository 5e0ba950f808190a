package com.tridium.hierarchy;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.CompoundIterator;
import javax.baja.hierarchy.BHierarchyScope;
import javax.baja.hierarchy.BLevelDef;
import javax.baja.naming.BOrd;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.query.BQueryResult;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.tag.Entity;
import javax.baja.util.BNotification;
import javax.baja.util.CloseableIterator;
import javax.baja.util.CloseableIteratorWrapper;
import javax.baja.util.Lexicon;

/**
 * Utility methods for running hierarchy queries.
 *
 */
public final class QueryUtil
{

  private QueryUtil()
  {
    // Suppress default constructor
  }

  /**
   * The hierarchy logger
   */
  private static final Logger LOGGER = Logger.getLogger("hierarchy");

  /**
   * The number of threads to be created per CPU
   */
  private static final int THREADS_PER_CPU = Integer.parseInt(AccessController.doPrivileged(
    (PrivilegedAction<String>)() -> System.getProperty("niagara.hierarchy.threadsPerCPU",
      String.valueOf(8))));

  /**
   * For diagnosis, this overrides the total number of threads to be created
   */
  private static final int THREAD_COUNT_OVERRIDE = Integer.parseInt(AccessController.doPrivileged(
    (PrivilegedAction<String>)() -> System.getProperty("niagara.hierarchy.threads",
      String.valueOf(0))));

  /**
   * The sys: ord base.
   */
  private static final BOrd SYS_ORD = BOrd.make("sys:");

  /**
   * An empty closeable iterator for use when no hierarchy scopes exist.
   */
  private static final CloseableIterator<Entity> EMPTY_ITERATOR = new CloseableIteratorWrapper<>(Collections.emptyIterator());

  /**
   * An empty array for use with {@link ArrayList#toArray(Object[])}.
   */
  private static final Iterator<?>[] EMPTY_ITERATOR_ARRAY = new Iterator[0];

  /**
   * A context which triggers lightweight system database query results.
   */
  private static final BFacets LIGHTWEIGHT_RESULTS = BFacets.make(
    "lightweightSystemDbQueryResults", true);

  /**
   * The Fork/Join executor used for processing hierarchy query and traverse requests. This executor
   * is shared by all hierarchies.
   */
  private static ForkJoinPool queryExecutor;

  /**
   * Write the state of {@link #queryExecutor}.
   */
  public static void spyExecutor(SpyWriter out)
  {
    if (queryExecutor != null)
    {
      out.w("<p>");
      out.startTable(true);
      out.trTitle("Thread Pool", 7);
      out.w("<tr>").th("Current Pool Size").th("Max Pool Size").th("Active").th("Running")
         .th("Submitted").th("Queued").th("Steals").w("</tr>").nl();
      out.tr(queryExecutor.getPoolSize(),
             queryExecutor.getParallelism(),
             queryExecutor.getActiveThreadCount(),
             queryExecutor.getRunningThreadCount(),
             queryExecutor.getQueuedSubmissionCount(),
             queryExecutor.getQueuedTaskCount(),
             queryExecutor.getStealCount());
      out.endTable();
    }
  }

  /**
   * Initializes the hierarchy query Executor.
   */
  public static void init()
  {
    // A per-CPU setting of zero or less falls back to 8 threads per processor.
    int multiplier = THREADS_PER_CPU > 0 ? THREADS_PER_CPU : 8;
    // A positive override sets the exact thread count, so per-CPU scaling no longer applies.
    int parallelism = THREAD_COUNT_OVERRIDE > 0 ? THREAD_COUNT_OVERRIDE :
      Runtime.getRuntime().availableProcessors() * multiplier;

    // The last argument turns on async mode, giving FIFO ordering for tasks that are never joined.
    queryExecutor = new ForkJoinPool(parallelism, ForkJoinPool.defaultForkJoinWorkerThreadFactory,
      new UncaughtHierarchyExceptionHandler(), true);
  }

  /**
   * Cleanup hierarchy query Executor for unload.
   */
  public static void cleanup()
  {
    if (queryExecutor != null)
    {
      try
      {
        queryExecutor.shutdownNow();
      }
      catch (Exception e)
      {
        LOGGER.log(Level.SEVERE, "Unable to shutdown the hierarchy Executor", e);
      }
      // The field is cleared so spyExecutor skips the pool, and init must run again before any
      // query uses it.
      queryExecutor = null;
    }
  }

  /**
   * Returns the result of the given query over all of the scopes defined for the hierarchy.  If the
   * hierarchy has no scopes, an empty iterator is returned.
   * @param def the level def whose hierarchy will be used for getting scopes
   * @param query the query
   * @param traverseBaseOrd the base ord to be used for traversal instead of the query side base ord
   * @param timeout the maximum query time
   * @param cx the context
   * @return the result of the given query over all of the scopes defined for the hierarchy
   */
  public static CloseableIterator<Entity> resolveQueryOnScopes(BLevelDef def, BOrd query, BOrd traverseBaseOrd,
    BRelTime timeout, Context cx)
    throws ExecutionException, InterruptedException
  {
    BHierarchyScope[] scopes = def.getHierarchy().getScope().getHierarchyScopes();
    if (scopes == null || scopes.length < 1)
      return EMPTY_ITERATOR;

    // Get lightweight results context
    Context lightweightCx = new BasicContext(cx, LIGHTWEIGHT_RESULTS);

    List<CloseableIterator<Entity>> results = new ArrayList<>();
    //noinspection unchecked
    CompletableFuture<Void>[] futures = new CompletableFuture[scopes.length];
    // Timing is only tracked when fine logging is enabled
    long start = LOGGER.isLoggable(Level.FINE) ? Clock.ticks() : -1;
    for (int i = 0; i < scopes.length; i++)
    {
      BOrd scopeOrd = scopes[i].getScopeOrd();
      if (start > 0)
        LOGGER.fine("  scope=" + scopeOrd);

      try
      {
        // The scope is resolved on the calling thread; a scope that is itself an Executor runs its
        // own query, and every other scope uses the shared pool.
        BObject scopeObj = scopeOrd.get();
        Executor executor = scopeObj instanceof Executor ? (Executor)scopeObj : queryExecutor;

        // A given traverse base ord replaces the scope ord; for system db scopes it is
        // combined with the sys: ord.
        BOrd newScopeOrd;
        if (traverseBaseOrd != null)
        {
          if (scopeObj.getType().is(SystemDbTypeHolder.SYSTEM_DB_TYPE))
          {
            // For system db scopes the traverse base is combined with sys: so the query still runs
            // against the system database.
            newScopeOrd = BOrd.make(traverseBaseOrd, SYS_ORD);
          }
          else
          {
            newScopeOrd = traverseBaseOrd;
          }
          if (start > 0)
            LOGGER.fine("  replaced scope " + scopeOrd + " with traverse base ord " + newScopeOrd);
        }
        else
          newScopeOrd = scopeOrd;

        // Each scope's query runs in parallel; results are added in completion order, so the order
        // of scopes in the final iterator can vary.
        futures[i] = CompletableFuture.runAsync(() ->
        {
          runQuery(newScopeOrd, query, scopeObj, lightweightCx, def, results);
          if (start > 0)
            LOGGER.fine("  query completed in " + (Clock.ticks() - start) + "ms for scope=" + scopeOrd);
        }, executor);
      }
      catch (InvalidOrdBaseException iobe)
      {
        // logged without a stack trace
        LOGGER.info(() -> "Could not resolve elements for " + def.getName() + " - " + scopeOrd + " not found");
        // A failure to resolve one scope ends the whole call; futures already submitted keep
        // running, and their results are closed.
        closeResults(results);
        throw iobe;
      }
      catch (Exception e)
      {
        LOGGER.log(Level.SEVERE, e, () -> "Could not resolve elements for " + def.getName() + " / " + scopeOrd);
        closeResults(results);
        throw e;
      }
    }
    CompletableFuture<Void> allDoneFuture = CompletableFuture.allOf(futures);
    try
    {
      // The timeout applies to all scopes together, measured from this call and not from when the
      // queries started.
      allDoneFuture.get(timeout.getMillis(), TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException te)
    {
      try
      {
        Lexicon lex = Lexicon.make(BLevelDef.TYPE.getModule(), cx);
        BNotification notify = new BNotification();
        notify.add("title", BString.make(lex.get("hierarchy.timeout.title")));
        notify.add("message", BString.make(lex.get("hierarchy.timeout.message")));
        notify.raise(false);
      }
      catch (Exception e)
      {
        // the timeout notification is best effort
      }
      // On timeout, the results gathered so far are returned
    }
    catch (InterruptedException | ExecutionException e)
    {
      LOGGER.log(Level.WARNING, e,
        () -> "Error during query resolution on multiple hierarchy scopes");
      closeResults(results);
      throw e;
    }
    if (start > 0)
      LOGGER.fine("resolve query completed in " + (Clock.ticks() - start) + "ms for query=" + query);
    Iterator<?>[] gathered;
    synchronized (results)
    {
      gathered = results.toArray(EMPTY_ITERATOR_ARRAY);
      // Results added after this point are closed by the worker instead of being kept.
      results.clear();
      results.add(EMPTY_ITERATOR);
    }
    //noinspection unchecked
    return (CloseableIterator<Entity>)new CompoundIterator(gathered);
  }

  private static void runQuery(BOrd scopeOrd, BOrd query, BObject scopeObj, Context cx, BLevelDef def,
    List<CloseableIterator<Entity>> results)
  {
    try
    {
      BOrd ord = BOrd.make(scopeOrd, query);
      BQueryResult queryResult = (BQueryResult)ord.get(scopeObj, cx);
      CloseableIterator<Entity> result = queryResult.getResults();
      // Workers on different threads add to the same ArrayList, so adding must be synchronized.
      synchronized (results)
      {
        if (results.contains(EMPTY_ITERATOR))
          closeQuietly(result);
        else
          results.add(result);
      }
    }
    catch (InvalidOrdBaseException iobe)
    {
      // logged without a stack trace
      LOGGER.info(() -> "Could not resolve elements for " + def.getName() + " - " + scopeOrd + " not found");
      throw iobe;
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, e, () -> "Could not resolve elements for " + def.getName() + " / " + scopeOrd);
      throw e;
    }
  }

  private static void closeResults(List<CloseableIterator<Entity>> results)
  {
    synchronized (results)
    {
      for (CloseableIterator<Entity> it : results)
        closeQuietly(it);
      results.clear();
      results.add(EMPTY_ITERATOR);
    }
  }

  private static void closeQuietly(CloseableIterator<Entity> it)
  {
    try
    {
      it.close();
    }
    catch (Exception e)
    {
      LOGGER.log(Level.FINE, "Unable to close query results", e);
    }
  }

  /**
   * Holder class for the system db type. This is for lazy initialization.
   * Caution: this is hard-coded to BSystemDb, allowing for polymorphism is not possible here.
   */
  private static final class SystemDbTypeHolder
  {
    /**
     * Null if the systemDb type cannot be loaded; the holder class is only loaded when the type is
     * first needed.
     */
    public static final TypeInfo SYSTEM_DB_TYPE;

    static
    {
      TypeInfo typeInfo;

      try
      {
        typeInfo =Sys.getType("systemDb:SystemDb").getTypeInfo();
      }
      catch (Exception e)
      {
        typeInfo = null;
      }

      SYSTEM_DB_TYPE = typeInfo;
    }
  }

  /**
   * Get the system db type.
   * @return the system db type or NULL if not available
   */
  public static TypeInfo getSystemDbType()
  {
    return SystemDbTypeHolder.SYSTEM_DB_TYPE;
  }

  /**
   * Uncaught exception handler for Threads created in this class.
   */
  private static class UncaughtHierarchyExceptionHandler implements Thread.UncaughtExceptionHandler
  {
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
      // Only the exception's toString is logged, not its stack trace.
      LOGGER.severe(() -> "Uncaught exception from thread " + t + '\n' + e);
    }
  }

}
