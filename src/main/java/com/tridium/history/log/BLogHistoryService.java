package com.tridium.history.log;

import com.tridium.platform.BPlatform;

import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * LogHistoryService provides a history mechanism for LogRecords.
 */
public class BLogHistoryService extends BComponent
  implements BIService, BIHistorySource, BIRestrictedComponent
{

/*-
  class BLogHistoryService
  {
    properties
    {
      enabled: boolean = true
        enabled status for logging

      minimumSeverity: BSeverity
         minimum severity for a log record. default is info

      historyConfig : BHistoryConfig
         historyConfig for history. default is station:LogHistory

      lastRecord: BHistoryRecord
        last log record (read only)
        
    }
 
    actions
    {
      testError()
        produce a test severe log record

      testErrorEx()
        produce a test severe log record with exception

      testWarning()
        produce a test warning log record

      testMessage()
        produce a test info log record

      testTrace()
        produce a test fine log record
    }

  }
-*/

/*- begin properties { -*/

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>enabled</code> property.
 * enabled status for logging
 */
public static final Property enabled = newProperty(0, true,null);

    /**
     * Get the <code>enabled</code> property.
     * enabled status for logging
     */
    public boolean getEnabled() { return getBoolean(enabled); }

    /**
     * Set the <code>enabled</code> property.
     * enabled status for logging
     */
    public void setEnabled(boolean v) { setBoolean(enabled, v,null); }

////////////////////////////////////////////////////////////////
// Property "minimumSeverity"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>minimumSeverity</code> property.
 * minimum severity for a log record. default is info
 */
public static final Property minimumSeverity = newProperty(0, BSeverity.info,null);

    /**
     * Get the <code>minimumSeverity</code> property.
     * minimum severity for a log record. default is info
     */
    public BSeverity getMinimumSeverity() { return (BSeverity)get(minimumSeverity); }

    /**
     * Set the <code>minimumSeverity</code> property.
     * minimum severity for a log record. default is info
     */
    public void setMinimumSeverity(BSeverity v) { set(minimumSeverity, v,null); }

////////////////////////////////////////////////////////////////
// Property "historyConfig"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>historyConfig</code> property.
 * historyConfig for history. default is station:LogHistory
 */
public static final Property historyConfig = newProperty(0, new BHistoryConfig(BHistoryId.make("station", "LogHistory"), BTypeSpec.make("history", "LogRecord")),null);

    /**
     * Get the <code>historyConfig</code> property.
     * historyConfig for history. default is station:LogHistory
     */
    public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }

    /**
     * Set the <code>historyConfig</code> property.
     * historyConfig for history. default is station:LogHistory
     */
    public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v,null); }

////////////////////////////////////////////////////////////////
// Property "lastRecord"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>lastRecord</code> property.
 * last log record (read only)
 * @see #getLastRecord
 * @see #setLastRecord
 */
public static final Property lastRecord = newProperty(3, new BStringTrendRecord(),null);

    /**
     * Get the <code>lastRecord</code> property.
     * last log record (read only)
     * @see #lastRecord
     */
    public BHistoryRecord getLastRecord() { return (BHistoryRecord)get(lastRecord); }

    /**
     * Set the <code>lastRecord</code> property.
     * last log record (read only)
     * @see #lastRecord
     */
    public void setLastRecord(BHistoryRecord v) { set(lastRecord, v,null); }

/*- end properties } -*/

/*- begin actions { -*/

////////////////////////////////////////////////////////////////
// Action "testError"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>testError</code> action.
 * produce a test severe log record
 * @see #testError()
 */
public static final Action testError = newAction(0,null);

    /**
     * Invoke the <code>testError</code> action.
     * produce a test severe log record
     * @see #testError
     */
    public void testError() { invoke(testError,null,null); }

////////////////////////////////////////////////////////////////
// Action "testErrorEx"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>testErrorEx</code> action.
 * produce a test severe log record with exception
 * @see #testErrorEx()
 */
public static final Action testErrorEx = newAction(0,null);

    /**
     * Invoke the <code>testErrorEx</code> action.
     * produce a test severe log record with exception
     * @see #testErrorEx
     */
    public void testErrorEx() { invoke(testErrorEx,null,null); }

////////////////////////////////////////////////////////////////
// Action "testWarning"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>testWarning</code> action.
 * produce a test warning log record
 * @see #testWarning()
 */
public static final Action testWarning = newAction(0,null);

    /**
     * Invoke the <code>testWarning</code> action.
     * produce a test warning log record
     * @see #testWarning
     */
    public void testWarning() { invoke(testWarning,null,null); }

////////////////////////////////////////////////////////////////
// Action "testMessage"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>testMessage</code> action.
 * produce a test info log record
 * @see #testMessage()
 */
public static final Action testMessage = newAction(0,null);

    /**
     * Invoke the <code>testMessage</code> action.
     * produce a test info log record
     * @see #testMessage
     */
    public void testMessage() { invoke(testMessage,null,null); }

////////////////////////////////////////////////////////////////
// Action "testTrace"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>testTrace</code> action.
 * produce a test fine log record
 * @see #testTrace()
 */
public static final Action testTrace = newAction(0,null);

    /**
     * Invoke the <code>testTrace</code> action.
     * produce a test fine log record
     * @see #testTrace
     */
    public void testTrace() { invoke(testTrace,null,null); }

/*- end actions } -*/

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////  

@Override
public Type getType() { return TYPE; }  

public static final Type TYPE = Sys.loadType(BLogHistoryService.class);
  
////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////  
  
@Override
public void serviceStarted()
{
  // Sets bit 2 on the lastRecord flags again, so the flag holds even when started() has already
  // returned early because serviceStarted was true.
  setFlags(lastRecord, getFlags(lastRecord) | 2);
}

/**
 * Runs once per start cycle: serviceStarted guards against a second start, and only serviceStopped
 * clears it. The record type and the id are forced on every start, whatever the configured values
 * are.
 */
@Override
public synchronized void started()
{
  if (serviceStarted)
    return;
  serviceStarted = true;
  setFlags(lastRecord, getFlags(lastRecord) | 2);
  BHistoryConfig config = getHistoryConfig();
  config.setRecordType(BTypeSpec.make("history", "LogRecord"));

  // The history id always takes the current station name, so the "station" default in the property
  // declaration is replaced before any history is created.
  BHistoryId id = BHistoryId.make(Sys.getStation().getStationName(), "LogHistory");
  config.setId(id);

  startCollecting();
}

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

/**
 * Get the ord in session to the source component.
 * In this case, this method returns an Ord to the
 * reference to this log history service.
 */
private BOrd getSourceOrd()
{
  // Returns null when the component is not yet in a space or the space has no session ord.
  // BOrdList.make then gets a null source.
  BComponentSpace cs = getComponentSpace();
  if(cs==null) return null;
  BOrd base = cs.getOrdInSession();
  if(base==null) return null;
  // relative version
  return BOrd.make(base, this.getHandleOrd());
}

/**
 * Creates the history if it does not exist, otherwise
 * reconfigures the existing one.
 */
private void initHistory() throws ServiceNotFoundException
{
  // Throws ServiceNotFoundException when no history service is running. startCollecting catches
  // this, so the handler is still installed with history left null, and publish drops every record
  // until the history exists.
  BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
  BHistoryDatabase db = service.getDatabase();

  // The connection is closed on every path, including when initHistory(conn) throws.
  try (var conn = db.getDbConnection(null))
  {
    initHistory(conn);
  }
}

/**
 * Creates the history if it does not exist, otherwise
 * reconfigures the existing one.
 */
private void initHistory(HistoryDatabaseConnection conn) throws ServiceNotFoundException
{
  // Set up the histor information
  BHistoryConfig config = getHistoryConfig();
  // Source and time zone are written into the live config before create or reconfigure, so the
  // stored history always carries the local zone at start time.
  config.setSource(BOrdList.make(getSourceOrd()));
  config.setTimeZone(BTimeZone.getLocal());

  BHistoryId id = config.getId();

  // Check if already exists
  if (!conn.exists(id))
    conn.createHistory(getHistoryConfig());
  else
    conn.reconfigureHistory(getHistoryConfig());

  // The history is fetched again even after createHistory, so the field always points at the
  // database's instance for this id.
  history = conn.getHistory(id);

  try
  {
    // Fills lastRecord from the stored history so the property is populated after a restart. A
    // failure here is logged and does not prevent collection.
    BHistoryRecord lastRec = conn.getLastRecord(history);
    if (lastRec != null)
      setLastRecord(lastRec);
  }
  catch (Exception e)
  {
    BHistoryService.logger.log(Level.SEVERE, "Could not initialize 'Last Record' property for LogHistoryService.", e);
  }
}

/**
 * Initializes the history, then sets the handler level, then attaches the handler to the root
 * logger. Attaching last means the first record cannot arrive before the level and history are
 * set.
 */
private synchronized void startCollecting()
{
  try { initHistory(); }
  catch (Exception e) { e.printStackTrace();  }

  updateHandlerSeverity();

  // The root logger receives records from every logger, so this one handler sees all of the JVM's
  // logging. Adding the same handler twice would make each record append twice; removeHandler in
  // stopCollecting undoes only one addition.
  Logger.getLogger("").removeHandler(historyHandler);
  Logger.getLogger("").addHandler(historyHandler);
}

@Override
public synchronized void serviceStopped()
{
  serviceStarted = false;
  // The handler is detached and history cleared, so publish returns early until the service starts
  // again.
  stopCollecting();
}

private synchronized void stopCollecting()
{
  Logger.getLogger("").removeHandler(historyHandler);
  synchronized (historyHandler) { history = null; }
}

public Type[] getServiceTypes()
{
  return serviceTypes;
}

  /**
   * The test actions log through their own logger set to ALL, so even doTestTrace at FINE passes
   * the logger. The handler level set from minimumSeverity still filters the record.
   */
  private static final Logger testLogger = Logger.getLogger("test.logHistory");

  static
  {
    testLogger.setLevel(Level.ALL);
  }

  public void doTestError()
  {
    testLogger.severe("LogHistoryService: Test Error");
  }

  public void doTestErrorEx()
  {
    try
    {
      throw new IllegalStateException("Test Test Test");
    }
    catch (Exception e)
    {
      testLogger.log(Level.SEVERE, "LogHistoryService: Test Error w/Exception", e);
    }
  }

  public void doTestWarning()
  {
    testLogger.warning("LogHistoryService: Test Warning");
  }

  public void doTestMessage()
  {
    testLogger.info("LogHistoryService: Test Message");
  }

  public void doTestTrace()
  {
    testLogger.fine("LogHistoryService: Test Trace");
  }

////////////////////////////////////////////////////////////////
// HistorySource Interface
////////////////////////////////////////////////////////////////

  /**
   * Called when the configuration has been changed.
   * This will update the history with the new configuration.
   */
  @Override
  public void historyConfigChanged(BHistoryConfig config,
                                   Property changedProperty)
  {
    // Changes are ignored until the component runs, and ignored for any config object other than
    // this service's own.
    if (!isRunning())
      return;

    if (config != getHistoryConfig())
      return;

    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();

    try (var conn = db.getDbConnection(null))
    {
      conn.reconfigureHistory(getHistoryConfig());
    }
  }

  /**
   * Start/stop collection based on enabled property.
   */
  @Override
  public void changed(Property property, Context context)
  {
    // Turning enabled on calls startCollecting again, which re-initializes the history and puts
    // the handler on the root logger, once.
    if (!isRunning())
      return;

    if (property == enabled)
    {
      if (getEnabled())
        startCollecting();
      else
        stopCollecting();
    } else if (property == minimumSeverity)
      updateHandlerSeverity();
  }

  /** If an out-of-order event occurs, write it to the history at the last
   *  timestamp, and append its original time to the message. */
  protected boolean outOfOrderCheck(BLogRecord logRec)
  {
    // Looks up the service and database on every call; any Throwable, including a missing service,
    // makes the method return false and leave the record unchanged.
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    boolean outOfOrder = false;
    try (var conn = db.getDbConnection(null))
    {
      BAbsTime lastTimestamp = conn.getLastTimestamp(history);
      BAbsTime recTimestamp = logRec.getTimestamp();
      if( lastTimestamp != null && ! lastTimestamp.isNull() )
      {
        // Only a strictly earlier time counts. An equal timestamp is appended as it is.
        if(recTimestamp.isBefore(lastTimestamp))
        {
          outOfOrder=true;

          StringBuffer sb = new StringBuffer();
          sb.append(logRec.getMessage()).append(" ");
          BHistoryConfig config = getHistoryConfig();
          BFacets facets = null;
          try
          {
            // Facet failures are swallowed, leaving facets as they were, possibly null, so the
            // original time is still added to the message in some form.
            facets = (BFacets)config.get("timestampFacets");
            BTimeZone timeZone = config.getTimeZone();
            if(facets != null)
              facets = BFacets.make(facets, "TimeZone", timeZone);
            else
              facets = BFacets.make("TimeZone", timeZone);
            facets = BFacets.make(facets, "showSeconds",  BBoolean.TRUE);
          }
          catch (Exception ex) {}
          // The record's own timestamp is formatted before it is overwritten, so the message keeps
          // the real event time while the record sorts at the last stored timestamp.
          sb.append(lex.getText("log.append.outOfOrder", new Object[]{recTimestamp.toString(facets)}));
          logRec.setMessage(sb.toString());
          logRec.setTimestamp(lastTimestamp);
        }
      }
    }
    catch (Throwable t) { }
    return outOfOrder;
  }

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("navOnly/histories.png");;

  private static Lexicon lex = Lexicon.make("history");

/**
 * Sets the log handler's level from the minimum severity.
 */
private void updateHandlerSeverity()
{
  BSeverity severity = getMinimumSeverity();
  // The enum tag upper-cased, for example "warning" to "WARNING", must be a standard Level name.
  // Locale.ENGLISH keeps case mapping independent of the default locale.
  historyHandler.setLevel(Level.parse(severity.getTag().toUpperCase(Locale.ENGLISH)));
}

/**
 * Inner handler that turns each loggable record into a BLogRecord and appends it to the history.
 */
class LogHistoryHandler extends Handler
{
  public LogHistoryHandler() {}

  @Override
  public synchronized void publish(LogRecord record)
  {
    if (!isLoggable(record))
      return;

    // Gates on enabled, started state and an initialized history. A record logged while startup is
    // still failing is dropped, not queued.
    if (!getEnabled() || !serviceStarted || history == null)
      return;


    // Skips records from these loggers by name.
    if (record.getLoggerName() != null &&
      (record.getLoggerName().startsWith("platDataRecovery") ||
         record.getLoggerName().equals(BPlatform.ENGINE_MONITOR_LOG_NAME)) )
      return; // ignore platform data recovery and engine monitor logs

    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    if (db == null) return;

    // One BLogRecord is reused across publish calls, so it is mutable shared state. The stored
    // lastRecord is a copy for that reason.
    if (rec == null)
      rec = BLogRecord.fromRecord(record);
    else
      rec.setFromRecord(record);

    boolean appended = false;
    boolean outOfOrder = false;

    try (var conn = db.getDbConnection(null))
    {
      try
      {
        // outOfOrder is remembered so that the retry below does not append the original time to
        // the message a second time.
        outOfOrder = outOfOrderCheck(rec);
        conn.append(history, rec);
        appended = true;
      }
      catch (HistoryException historyEx)
      {
        // Recreate the history if it was deleted or not found
        if (historyEx instanceof HistoryDeletedException ||
          historyEx instanceof HistoryNotFoundException)
        {
          try
          {
            // A deleted or missing history is recreated on the same connection, and the append is
            // retried once. Any other HistoryException is only printed.
            initHistory(conn);
            // only check if no out-of-order text was added earlier
            if (!outOfOrder)
              outOfOrderCheck(rec);
            conn.append(history, rec);
            appended = true;
          }
          catch (Exception ex)   { ex.printStackTrace();  }
        } else
          historyEx.printStackTrace();
      }
    }

    // lastRecord changes only after a successful append.
    if (appended)
      setLastRecord((BHistoryRecord)rec.newCopy());
  }

  public void flush() {}

  public void close() throws SecurityException{}
}

public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
{
  BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
}


  private boolean serviceStarted = false;
  private static Type[]  serviceTypes = new Type[]{ TYPE };
  private BLogRecord rec;
  private final LogHistoryHandler historyHandler = new LogHistoryHandler();
  private BIHistory history;

}
