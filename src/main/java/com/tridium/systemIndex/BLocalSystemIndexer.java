/*
 * Resolves this station's configured operational index queries into one deduplicated,
 * post-filtered entity stream, caps it at the licensed local entity limit and passes it to
 * systemIndexToSystemDb under the station name. The license limit is parsed once and cached in a
 * static counter shared by all instances. The fault cause reports either an unlicensed station or
 * an exceeded limit, and executeOk keeps the exceeded-limit message after a successful run.
 */
package com.tridium.systemIndex;

import com.tridium.fox.sys.data.BIPostQueryFilter;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.systemDb.BSystemDb;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BIQueryHandler;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * This class implements the System Index descriptor to process queries local to this station.
 * It is an embedded descriptor of the System Index Service.
 */
@NiagaraType
public final class BLocalSystemIndexer
    extends BSystemIndexer
    implements BIRestrictedComponent
{
  /*+ ------------------------------------------------------------ +*/
  /*+ BComponent implementation                                     +*/
  /*+ ------------------------------------------------------------ +*/
  
  @Override
  public final Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BLocalSystemIndexer.class);
  
  @Override
  protected void executeFullIndex(final SystemIndexLog log, final Context cx)
      throws Exception
  {
    // An unlicensed station (limit of zero) fails before any query is resolved.
    checkServicesOperational(log);
    int limit = getLocalEntityLicenseLimit();
    if (limit <= 0)
    {
      throw new LocalizableRuntimeException("systemIndex", "systemIndex.unlicensedStation",
          new Object[] { Sys.getStation().getStationName(), LOCAL_UNLICENSED });
    }
    long start = DiagnosticUtil.startIfLoggable("systemIndexer_local_executeFull");
    
    // The counter is shared by the supplier and the finally block. It is reset each time the
    // supplier builds a stream, so it reflects only the last stream built.
    final AtomicInteger counter = new AtomicInteger();
    Supplier<Stream<Entity>> entityStreamSupplier = () -> {
      try
      {
        Stream<Entity> entities = resolveLocalIndexQueries(getOperationalIndexQueries(), true, cx);
        counter.set(0);
        // Integer.MAX_VALUE means unlimited, so no filter is added and the counter stays 0. The
        // finally block then clears the fault.
        if (limit != Integer.MAX_VALUE)
        {
          // The filter counts every entity pulled through it but passes only the first limit
          // entities. For example, with a limit of 100 and 130 entities fully consumed, 100 pass
          // and the counter ends at 130.
          entities = entities.filter(e -> counter.incrementAndGet() <= limit);
        }
        return entities;
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    };
    try
    {
      systemIndexToSystemDb(Sys.getStation().getStationName(), entityStreamSupplier, log,
          SystemIndexContextHolder.INDEX_CONTEXT);
    }
    finally
    {
      // This runs even when indexing throws, so the fault cause is updated from however many
      // entities were counted before the failure.
      int size = counter.get();
      if (size > limit)
      {
        String[] args = new String[] { Sys.getStation().getStationName(), Integer.toString(size),
            Integer.toString(limit) };
        // The message is kept so that executeOk can recognise it and keep it as the fault cause.
        lastLimitExceededMsg = Lexicon.make("systemIndex")
            .getText("systemIndex.exceededEntityLimit", (Object[]) args);
        setFaultCause(lastLimitExceededMsg);
        if (log.isLoggingEnabled())
        {
          log.message("systemIndex", "systemIndex.exceededEntityLimit.noLineFeeds", args);
        }
      }
      else
      {
        lastLimitExceededMsg = null;
        setFaultCause("");
      }
      DiagnosticUtil.complete(start, "systemIndexer_local_executeFull");
    }
  }
  
  @Override
  public void executeOk()
  {
    // The fault cause is read before super.executeOk and restored afterwards only when it equals
    // the last exceeded-limit message. This lets a successful run keep that warning without
    // keeping other fault causes.
    String oldFaultCause = getFaultCause();
    super.executeOk();
    if (lastLimitExceededMsg != null && oldFaultCause.equals(lastLimitExceededMsg))
    {
      setFaultCause(oldFaultCause);
    }
  }
  
  /**
   * Static so that callers without an indexer instance can resolve queries. Local consumption
   * selects the filter that also persists the category mask.
   */
  public static Stream<Entity> resolveLocalIndexQueries(BOrdList indexQueries,
      boolean processForLocalConsumption, Context cx)
      throws Exception
  {
    BIPostQueryFilter filter = processForLocalConsumption ? LocalQueryFilter.localConsumptionFilter :
        LocalQueryFilter.remoteConsumptionFilter;
    // A null filter means the static initializer of LocalQueryFilter failed, so every call fails
    // here.
    if (filter == null)
    {
      throw new LocalizableRuntimeException("systemIndex", "systemIndex.local.unusable");
    }
    
    BIQueryHandler.validateQueryOrds(indexQueries);
    Stream<Entity> mergedEntityStream = null;
    for (BOrd queryOrd : indexQueries)
    {
      
      // Each query ord is resolved relative to the station's slot root.
      BOrd ord = BOrd.make(BOrd.make("local:|station:|slot:/"), queryOrd);
      BObject queryResult = ord.get();
      Stream<Entity> entityStream = null;
      // Query results are streamed directly. From a table, only rows that are Entity instances are
      // kept. Any other result type contributes nothing.
      if (queryResult.getType().is(BQueryResult.TYPE))
      {
        entityStream = ((BQueryResult) queryResult).stream();
      }
      else if (queryResult.getType().is(BITable.TYPE))
      {
        BITable<BIObject> table = (BITable<BIObject>) queryResult;
        entityStream = table.cursor().stream()
            .filter(obj -> obj instanceof Entity)
            .map(obj -> (Entity) obj);
      }
      if (entityStream != null)
      {
        if (mergedEntityStream == null)
        {
          mergedEntityStream = entityStream;
        }
        else
        {
          mergedEntityStream = Stream.concat(mergedEntityStream, entityStream);
        }
      }
    }
    // When no query produces a stream, the result is empty and the filter is skipped. Otherwise
    // distinct removes entities returned by more than one query before filtering.
    if (mergedEntityStream == null)
    {
      mergedEntityStream = Stream.empty();
    }
    else
    {
      mergedEntityStream = filter.postQueryFilter(mergedEntityStream.distinct(), cx);
    }
    return mergedEntityStream;
  }
  
  @Override
  protected String getIndexDescription(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("systemIndex.local");
  }
  
  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Only a System Index Service may hold this indexer.
    if (!parent.getType().is(BSystemIndexService.TYPE))
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild",
          new Object[] { parent.getType(), getType() });
    }
    
    BIRestrictedComponent.checkForDuplicates(parent, this, false);
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  private static final BIcon icon = BIcon.make(BIcon.std("index.png"),
      BIcon.std("badges/device.png"));
  private static final String LOCAL_ENTITIES_LICENSE_ATTRIBUTE = "local.entity.limit";
  
  @Override
  protected String checkFatalFault()
  {
    // Returns the unlicensed message as a fatal fault, or null when a positive limit is licensed.
    if (getLocalEntityLicenseLimit() <= 0)
    {
      return Lexicon.make("systemIndex")
          .getText("systemIndex.unlicensedStation",
              new Object[] { Sys.getStation().getStationName(), LOCAL_UNLICENSED });
    }
    return null;
  }
  
  private int getLocalEntityLicenseLimit()
  {
    // -1 marks "not read yet". Parse failures and non-positive limits are stored as 0. Because the
    // field is static, the license is read once per process, and later license changes are not
    // seen by this method.
    if (localEntityLimit.get() == -1)
    {
      int limit;
      try
      {
        limit = LicenseUtil.parseLimit(getSystemIndexService().getLicenseFeature(),
            LOCAL_ENTITIES_LICENSE_ATTRIBUTE);
      }
      catch (Exception e)
      {
        limit = 0;
        BSystemIndexService.log.warning(() -> "LocalSystemIndexer is unlicensed");
      }
      localEntityLimit.set(limit <= 0 ? 0 : limit);
    }
    return localEntityLimit.get();
  }
  
  private static final class SystemIndexContextHolder
  {
    /**
     * The holder class defers the privileged lookup of the system index context until first use.
     */
    static final Context INDEX_CONTEXT = AccessController.doPrivileged((PrivilegedAction<Context>) BSystemDb::getSystemIndexContext);
    
    private SystemIndexContextHolder() {}
  }
  
  private static final class LocalQueryFilter
  {
    static final BIPostQueryFilter remoteConsumptionFilter;
    static final BIPostQueryFilter localConsumptionFilter;
    
    /**
     * Both filters get translateOrds. The remote copy is taken before persistCategoryMask is set,
     * so only the local filter persists the category mask.
     */
    static
    {
      BComplex localFilter;
      BIPostQueryFilter remoteFilter;
      try
      {
        localFilter = (BComplex) Sys.getType(
            "niagaraDriver:NiagaraRemoteQueryFilter").getInstance();
        localFilter.set("translateOrds", BBoolean.TRUE);
        remoteFilter = (BIPostQueryFilter) localFilter.newCopy(true);
        localFilter.set("persistCategoryMask", BBoolean.TRUE);
      }
      catch (Exception e)
      {
        // If niagaraDriver's filter type cannot be loaded or configured, both filters stay null
        // and resolveLocalIndexQueries throws on every call.
        remoteFilter = null;
        localFilter = null;
        BSystemIndexService.log.log(Level.SEVERE, e,
            () -> "Could not initialize filter for the LocalSystemIndexer,"
                + " so it will be unusable. Ensure niagaraDriver-rt is installed with a compatible version and restart.");
      }
      
      remoteConsumptionFilter = remoteFilter;
      // The local filter is used only if the loaded type implements BIPostQueryFilter; otherwise
      // it is null and local resolution fails.
      localConsumptionFilter = localFilter instanceof BIPostQueryFilter ? (BIPostQueryFilter) localFilter : null;
    }
    
    private LocalQueryFilter() {}
  }
  
  /**
   * Lexicon text naming the missing license attribute, passed as an argument to the
   * unlicensed-station message.
   */
  private static final String LOCAL_UNLICENSED = Lexicon.make("systemIndex")
      .getText("systemIndex.missingEntityLimit", new Object[] { LOCAL_ENTITIES_LICENSE_ATTRIBUTE });
  private static final AtomicInteger localEntityLimit = new AtomicInteger(-1);
  /**
   * Volatile because it is written by executeFullIndex and read by executeOk, which may run on
   * different threads.
   */
  private volatile String lastLimitExceededMsg;
}
