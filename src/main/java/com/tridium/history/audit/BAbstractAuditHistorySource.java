package com.tridium.history.audit;

import com.tridium.util.HistoryCategoryUtil;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * A history source for audit log messages.
 * 
 */
@NiagaraType
//Enabled
@NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true"
)
//History Config
@NiagaraProperty(
    name = "historyConfig",
    type = "BHistoryConfig",
    defaultValue = "new BHistoryConfig()"
)
//Last Record
@NiagaraProperty(
    name = "lastRecord",
    type = "BHistoryRecord",
    defaultValue = "new BStringTrendRecord()",
    flags = Flags.TRANSIENT | Flags.READONLY
)
public abstract class BAbstractAuditHistorySource
  extends BComponent
  implements BIHistorySource
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/**
* Slot for the {@code enabled} property.
*/
  public static final Property enabled = newProperty(0, true, null);

/**
* Get the {@code enabled} property.
*/
  public boolean getEnabled() { return getBoolean(enabled); }

/**
* Set the {@code enabled} property.
*/
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

/**
* Slot for the {@code historyConfig} property.
*/
  public static final Property historyConfig = newProperty(0,
 new BHistoryConfig(),
null);

/**
* Get the {@code historyConfig} property.
*/
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }

/**
* Set the {@code historyConfig} property.
*/
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

/**
* Slot for the {@code lastRecord} property.
*/
  public static final Property lastRecord = newProperty(Flags.TRANSIENT | Flags.READONLY,
 new BStringTrendRecord(),
null);

/**
* Get the {@code lastRecord} property.
*/
  public BHistoryRecord getLastRecord() { return (BHistoryRecord)get(lastRecord); }

/**
* Set the {@code lastRecord} property.
*/
  public void setLastRecord(BHistoryRecord v) { set(lastRecord, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
      
  /**
   * Record type written into the history config on every start, overriding whatever the property
   * held.
   */
  protected abstract BTypeSpec getRecordType();
  /**
   * History id written into the history config on every start; it decides which history is created
   * or reused.
   */
  protected abstract BHistoryId getHistoryId();
  /**
   * Called after the history is initialized, even if initialization threw.
   */
  protected abstract void auditStarted();
  /**
   * Called before the history reference is dropped, so no new audits should arrive once it
   * returns.
   */
  protected abstract void auditStopped();
  
  public static final Type TYPE = Sys.loadType(BAbstractAuditHistorySource.class);
      
  @Override
  public synchronized void started()
  {    
    // Initialize 'LastRecord' property.
    setFlags(lastRecord, getFlags(lastRecord) | Flags.TRANSIENT);

    // The config is updated before the enabled check, so the record type and id stay current even
    // while auditing is off.
    BHistoryConfig config = getHistoryConfig();
    config.setRecordType(getRecordType());
    config.setId(getHistoryId());
    
    // A disabled source creates no history and registers no hooks until enabled changes while
    // running.
    if(getEnabled())
    {
      startAudit();
    }
  }

  private BOrd getSourceOrd()
  {    
    BComponentSpace cs = getComponentSpace();
    // Null when the component is not mounted; the source list then holds a null ord.
    if (cs == null) return null;
    
    BOrd base = cs.getOrdInSession();
    if (base == null) return null;
    
    return BOrd.make(base, getHandleOrd());
  }

  private void initHistory()
  {   
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    // The connection is closed on exit whether initialization succeeds or throws.
    try (HistoryDatabaseConnection conn = db.getDbConnection(null)) 
    { 
      // notify database
      initHistory(conn);
    }
  }
  
  private void initHistory(HistoryDatabaseConnection conn)
  {
    BHistoryConfig config = getHistoryConfig();

    // Source, time zone and id are set before the exists check so create and reconfigure both see
    // the same config.
    config.setSource(BOrdList.make(getSourceOrd()));
    config.setTimeZone(BTimeZone.getLocal());
    BHistoryId id = config.getId();
    
    boolean created = false;
    // A history that already exists is reconfigured rather than recreated, which keeps its
    // records.
    if (!conn.exists(id)) 
    {
      conn.createHistory(config);
      created = true;
    }
    else
      conn.reconfigureHistory(config);

    history = conn.getHistory(id);

    // The category mask is applied only on first creation, so a mask later changed by hand is not
    // overwritten on restart.
    if (created)
    {
      Optional<BCategoryMask> mask = getHistoryCategoryMask(conn, history);
      if(mask.isPresent())
      {
        BCategoryService categoryService = (BCategoryService)Sys.getService(BCategoryService.TYPE);
        // The ord is stored in shorthand form for this station before it is added to the category
        // ord map.
        BOrd historyOrd = HistoryCategoryUtil.convertToShorthand(history.getOrdInSession(), Sys.getStation().getStationName());
        categoryService.setOrdMap(categoryService.getOrdMap().setCategoryMask(historyOrd, mask.get()));
      }
    }
    
    // Update last record property.
    try
    {      
      // Seeds the transient last record property from storage; an empty history leaves the default
      // record in place.
      BHistoryRecord lastRec = conn.getLastRecord(history);
      if(lastRec != null) 
      {
        setLastRecord(lastRec);
      }
    }
    catch(Exception e)
    {
      BHistoryService.logger.log(Level.SEVERE, "Could not initialize 'Last Record' property for AuditHistoryService.", e);
    }
  }

  /**
   * Subclasses can override this method to provide a category mask assigned to this history when it is created.
   * @param conn the connection to the database.
   * @param history the history.
   * @return Optional {@link BCategoryMask}.
   */
  protected Optional<BCategoryMask> getHistoryCategoryMask(HistoryDatabaseConnection conn, BIHistory history)
  {
    // By default no mask is applied, so a new history keeps the category service defaults.
    return Optional.empty();
  }

  private synchronized void startAudit()
  {
    try
    {
      // A failed initialization is printed and swallowed; history then stays null and the next
      // audit initializes it again.
      initHistory();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    auditStarted();
  }
  
  protected synchronized void stopAudit()
  {    
    // The hook is removed before history is cleared, so audits stop arriving before the reference
    // goes.
    auditStopped();

    history = null;
  }
  
  public synchronized void audit(BAbstractAuditRecord rec)
  {
    // Tracks whether the record was already rewritten, so the retry path does not stamp it twice.
    boolean OutOfOrder = false;
    boolean appended = false;   

    try
    {
      // A history that failed to initialize is recreated like one not found.
      if (history == null) throw new HistoryNotFoundException(getHistoryConfig().getId());
      // Get connection
      try (HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null))
      { 
        // Runs before append so an earlier timestamp is lifted to the last stored one, keeping
        // appends in time order.
        OutOfOrder = outOfOrderCheck(rec);
        conn.append(history, rec);
        appended = true;
      }      
    }
    catch (HistoryException e)
    {
      // If the history was deleted or never found, it is recreated once and the append retried on
      // a database connection.
      if (e instanceof HistoryDeletedException ||
          e instanceof HistoryNotFoundException)
      {             
        BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase db = service.getDatabase();

        try (HistoryDatabaseConnection conn = db.getDbConnection(null))
        { 
          // notify database
          initHistory(conn);
          
          if(!OutOfOrder)
          {
            // Checked again only if the first check did not rewrite the record; a recreated
            // history may have a different last timestamp.
            OutOfOrder = outOfOrderCheck(rec);
          }
          
          conn.append(history, rec);
          appended = true;
        }
      }
      else
      {
        // Any other history failure goes to the caller and the last record is left unchanged.
        throw e;
      }

    }
    // The last record changes only after a successful append.
    if(appended)
    {
      setLastRecord(rec);
    }
  }

  /**
   * Only this source's own config is pushed to the database, and only while running.
   */
  @Override
  public void historyConfigChanged(BHistoryConfig config, Property property)
  {
    // if not running ignore
    if (!isRunning()) return;

    // ignore config changes unless they belong to our config
    if (config != getHistoryConfig()) return;

    // notify database
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try(HistoryDatabaseConnection conn = db.getDbConnection(null))
    { 
      conn.reconfigureHistory(getHistoryConfig());
    }
  }
  @Override
  public void changed(Property property, Context context)
  {
    // Changes made before start are ignored; started() reads enabled itself.
    if (!isRunning()) return;

    if(property == enabled)
    {
      if(getEnabled())
      {
        startAudit();
      }
      else
      {
        stopAudit();
      }
    }
  }
////////////////////////////////////////////////////////////////
// Out of Order Audit Logs
////////////////////////////////////////////////////////////////
  
  /**
   * Test audit record to see if it is out of order.  If this record
   * timestamp is before the last history record timestamp then the
   * history record operation is modified to include a message about the
   * original timestamp and the timestamp assigned to the record is the
   * same as the last timestamp.
   * @param auditRec a non-null Audit record implementation.
   * @return true if the audit record was out of order and was modified.
   */
  protected boolean outOfOrderCheck(BAbstractAuditRecord auditRec)
  {
    // Errors are swallowed, so the record is still appended with its original timestamp and
    // operation.
    boolean ret = false;
    
    try(HistorySpaceConnection space = ((BHistorySpace)history.getSpace()).getConnection(null))
    {
      // Check for out of order history record.
      BAbsTime lastTimestamp = space.getLastTimestamp(history);
      BAbsTime timestamp = auditRec.getTimestamp();

      // Equal timestamps are not out of order; only strictly earlier ones are rewritten.
      if (lastTimestamp != null &&
          !lastTimestamp.isNull() &&
          timestamp.isBefore(lastTimestamp))
      {
        StringBuilder sb = new StringBuilder();
        // The original operation is kept and the out-of-order note, with the original time, is
        // added after one space.
        sb.append(auditRec.getOperation()).append(' ');
        sb.append(lex.getText("log.append.outOfOrder", 
        new Object[] { getTimestampString(timestamp) }));
        
        auditRec.setOperation(sb.toString());
        // The record takes the last stored timestamp, so the history never goes backwards in time.
        auditRec.setTimestamp(lastTimestamp);
        ret = true;
      }
    }
    catch (Throwable e)
    {
      // Do not let the out of order check stop the recording of the audit
      // data.  Log the exception to the console.
      if(BHistoryService.logger.isLoggable(Level.FINE))
      {
        BHistoryService.logger.log(Level.FINE, "Error performing out-of-order check.", e);
      }
    }
    return ret;
  }

  /**
   * Formats a timestamp based on the facets determined 
   * from the local history configuration timestampFacets
   * facet and the history timezone.  To ensure seconds
   * are displayed the showSeconds facet is also applied. 
   * 
   * @param timestamp an absolute time value
   * @return a formatted string based on the history facets
   */
  protected String getTimestampString(BAbsTime timestamp)
  {
    BHistoryConfig config = getHistoryConfig();
    BFacets facets = null;

    // If building the facets fails, the log entry is written and formatting uses whatever facets
    // were built so far, possibly null.
    try
    {
      facets = (BFacets)config.get("timestampFacets");
      BTimeZone timeZone = config.getTimeZone();
      if(facets != null)
      {
        facets = BFacets.make(facets, "TimeZone", timeZone);
      }
      else
      {
        facets = BFacets.make("TimeZone", timeZone);
      }
      // Added last so showSeconds overrides any setting from the configured facets.
      facets = BFacets.make(facets, "showSeconds", BBoolean.TRUE);
    }
    catch(Exception e)
    {
      BHistoryService.logger.log(Level.WARNING, "Error creating timestamp facets.", e);
    }

    return timestamp.toString(facets);
  }

  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon = BIcon.std("navOnly/histories.png");
  private static final Lexicon lex = Lexicon.make("history");
  
  /**
   * Null while auditing is stopped or when initialization failed.
   */
  protected BIHistory history;
}
