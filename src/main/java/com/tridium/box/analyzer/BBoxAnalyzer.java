package com.tridium.box.analyzer;

import com.tridium.box.BBoxRecordType;
import com.tridium.box.BBoxService;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.PatternFilter;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BBoxAnalyzer captures the BBoxService frames as a history. It also fires a topic
 * for each new frame.
 *
 */
public final class BBoxAnalyzer
  extends BComponent
  implements BBoxService.IBoxListener
{ 

  //region Property "active"

  /**
   * Slot for the {@code active} property.
   * @see #getActive
   * @see #setActive
   */
  public static final Property active = newProperty(75, false, null);
  
  /**
   * Get the {@code active} property.
   * @see #active
   */
  public boolean getActive() { return getBoolean(active); }
  
  /**
   * Set the {@code active} property.
   * @see #active
   */
  public void setActive(boolean v) { setBoolean(active, v, null); }
  
  //endregion Property "active"

  //region Property "viewLogLimit"

  /**
   * Slot for the {@code viewLogLimit} property.
   * @see #getViewLogLimit
   * @see #setViewLogLimit
   */
  public static final Property viewLogLimit = newProperty(0, 4096, BFacets.make("min", BInteger.make(5)));
  
  /**
   * Get the {@code viewLogLimit} property.
   * @see #viewLogLimit
   */
  public int getViewLogLimit() { return getInt(viewLogLimit); }
  
  /**
   * Set the {@code viewLogLimit} property.
   * @see #viewLogLimit
   */
  public void setViewLogLimit(int v) { setInt(viewLogLimit, v, null); }
  
  //endregion Property "viewLogLimit"

  //region Property "userPattern"

  /**
   * Slot for the {@code userPattern} property.
   * @see #getUserPattern
   * @see #setUserPattern
   */
  public static final Property userPattern = newProperty(0, "*", null);
  
  /**
   * Get the {@code userPattern} property.
   * @see #userPattern
   */
  public String getUserPattern() { return getString(userPattern); }
  
  /**
   * Set the {@code userPattern} property.
   * @see #userPattern
   */
  public void setUserPattern(String v) { setString(userPattern, v, null); }
  
  //endregion Property "userPattern"

  //region Property "hostPattern"

  /**
   * Slot for the {@code hostPattern} property.
   * @see #getHostPattern
   * @see #setHostPattern
   */
  public static final Property hostPattern = newProperty(0, "*", null);
  
  /**
   * Get the {@code hostPattern} property.
   * @see #hostPattern
   */
  public String getHostPattern() { return getString(hostPattern); }
  
  /**
   * Set the {@code hostPattern} property.
   * @see #hostPattern
   */
  public void setHostPattern(String v) { setString(hostPattern, v, null); }
  
  //endregion Property "hostPattern"

  //region Property "totalFrames"

  /**
   * Slot for the {@code totalFrames} property.
   * @see #getTotalFrames
   * @see #setTotalFrames
   */
  public static final Property totalFrames = newProperty(67, 0, null);
  
  /**
   * Get the {@code totalFrames} property.
   * @see #totalFrames
   */
  public int getTotalFrames() { return getInt(totalFrames); }
  
  /**
   * Set the {@code totalFrames} property.
   * @see #totalFrames
   */
  public void setTotalFrames(int v) { setInt(totalFrames, v, null); }
  
  //endregion Property "totalFrames"

  //region Property "lastNewFrameDateTime"

  /**
   * Slot for the {@code lastNewFrameDateTime} property.
   * @see #getLastNewFrameDateTime
   * @see #setLastNewFrameDateTime
   */
  public static final Property lastNewFrameDateTime = newProperty(67, BAbsTime.NULL, null);
  
  /**
   * Get the {@code lastNewFrameDateTime} property.
   * @see #lastNewFrameDateTime
   */
  public BAbsTime getLastNewFrameDateTime() { return (BAbsTime)get(lastNewFrameDateTime); }
  
  /**
   * Set the {@code lastNewFrameDateTime} property.
   * @see #lastNewFrameDateTime
   */
  public void setLastNewFrameDateTime(BAbsTime v) { set(lastNewFrameDateTime, v, null); }
  
  //endregion Property "lastNewFrameDateTime"

  //region Property "historyEnabled"

  /**
   * Slot for the {@code historyEnabled} property.
   * @see #getHistoryEnabled
   * @see #setHistoryEnabled
   */
  public static final Property historyEnabled = newProperty(64, false, null);
  
  /**
   * Get the {@code historyEnabled} property.
   * @see #historyEnabled
   */
  public boolean getHistoryEnabled() { return getBoolean(historyEnabled); }
  
  /**
   * Set the {@code historyEnabled} property.
   * @see #historyEnabled
   */
  public void setHistoryEnabled(boolean v) { setBoolean(historyEnabled, v, null); }
  
  //endregion Property "historyEnabled"

  //region Property "historyId"

  /**
   * Slot for the {@code historyId} property.
   * @see #getHistoryId
   * @see #setHistoryId
   */
  public static final Property historyId = newProperty(0, BHistoryId.make("^", "box"), null);
  
  /**
   * Get the {@code historyId} property.
   * @see #historyId
   */
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  
  /**
   * Set the {@code historyId} property.
   * @see #historyId
   */
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }
  
  //endregion Property "historyId"

  //region Property "historyConfig"

  /**
   * Slot for the {@code historyConfig} property.
   * @see #getHistoryConfig
   * @see #setHistoryConfig
   */
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(BHistoryId.DEFAULT, BBoxFrameRecord.TYPE.getTypeSpec()), null);
  
  /**
   * Get the {@code historyConfig} property.
   * @see #historyConfig
   */
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  
  /**
   * Set the {@code historyConfig} property.
   * @see #historyConfig
   */
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }
  
  //endregion Property "historyConfig"

  //region Topic "newFrame"

  /**
   * Slot for the {@code newFrame} topic.
   * @see #fireNewFrame
   */
  public static final Topic newFrame = newTopic(264, null);
  
  /**
   * Fire an event for the {@code newFrame} topic.
   * @see #newFrame
   */
  public void fireNewFrame(BBoxFrameRecord event) { fire(newFrame, event, null); }
  
  //endregion Topic "newFrame"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxAnalyzer.class);

  //endregion Type

  //region Icon

  @Override
  public BIcon getIcon() { return icon; }

  //endregion Icon

  
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BBoxService;
  }

  @Override
  public void started() throws Exception
  {
    // Setup Filters
    userFilter = new PatternFilter(getUserPattern());
    hostFilter = new PatternFilter(getHostPattern());
    
    // Setup the shared worker that processes posted frames
    synchronized (BBoxAnalyzer.class)
    {
      startCount++;
      if (worker == null)
      {
        worker = new Worker(queue);
        // One worker thread and one queue are shared by every analyzer in the VM; only the first
        // start creates the thread, and later starts just bump the count.
        worker.start("boxStationAnalyzer");
        if (log.isTraceOn())  log.trace("Starting Box Analyzer Worker Thread");
      }
    }    
    
    if (requiresRegistering())
    {
      getBoxService().registerListener(this);
      
      // What is the right way to indicate whether this is actively recording?
      setActive(true);
    }
  }


  @Override
  public void stopped() throws Exception
  {
    // This unregisters even if the analyzer never registered, so stopping is valid whether or not
    // it was subscribed or recording history.
    getBoxService().unregisterListener(this);
    
    // What is the right way to indicate whether this is actively recording?
    setActive(false);
    
    synchronized (BBoxAnalyzer.class)
    {
      startCount--;
      // The thread stops only when the last running analyzer stops, so one analyzer stopping never
      // halts frame processing for the others.
      if (startCount <= 0 && worker != null)
      {
        worker.stop();
        worker = null;
        if (log.isTraceOn())  log.trace("Stopping Box Analyzer Worker Thread");
      }
    }
  }


  @Override
  public void changed(Property property, Context context)
  {
    if (!isRunning())  return;
    
    if (property == userPattern)
    { 
      // The filters are rebuilt only while running; edits made while stopped are picked up by the
      // rebuild in started().
      userFilter = new PatternFilter(getUserPattern());
    }
    else if (property == hostPattern)
    {
      hostFilter = new PatternFilter(getHostPattern());
    }
    else if (property == historyEnabled)
    {
      // The listener stays registered while either a subscriber exists or history is on, so
      // turning history off leaves it registered if the component is still subscribed.
      if (requiresRegistering())
      {
        getBoxService().registerListener(this);
        
        // What is the right way to indicate whether this is actively recording?
        setActive(true);
      }
      else
      {
        getBoxService().unregisterListener(this);
        
        // What is the right way to indicate whether this is actively recording?
        setActive(false);
      }
    }
  }

  @Override
  public void subscribed()
  {
    if (isRunning())
    {
      if (requiresRegistering())
      {
        getBoxService().registerListener(this);

        // What is the right way to indicate whether this is actively recording?
        setActive(true);
      }
    }    
  }

  @Override
  public void unsubscribed()
  {
    if (isRunning())
    {
      // Unsubscribing keeps the listener when history is enabled, so recording continues with no
      // viewers.
      if (!requiresRegistering())
      {
        getBoxService().unregisterListener(this);

        // What is the right way to indicate whether this is actively recording?
        setActive(false);
      }
    }  
  }


  @Override
  public void newRecord(final BAbsTime timestamp, final BBoxRecordType recordType, final String userName,
                        final String host, final int port, final String data)
  {
    final BBoxFrameRecord record = new BBoxFrameRecord();
   
    record.setTimestamp(timestamp);
    record.setUser(userName);
    record.setHost(host);
    record.setPort(port);
    record.setRecordType(recordType);
    record.setData(data);
    
    // A frame counts, fires and is stored only when both the user and host patterns accept it;
    // with the default "*" patterns every frame passes.
    if (userFilter.accept(record.getUser()) && hostFilter.accept(record.getHost()))
    {
      // Frames pass through the filters on the caller's thread but are counted, fired and written
      // on the shared worker, so a slow history write never blocks the box service.
      post(new Runnable() 
      {
        public void run() 
        {
          // The read and increment of totalFrames are kept under one lock so two posted frames for
          // the same analyzer cannot lose a count.
          synchronized (BBoxAnalyzer.this)
          {
            setTotalFrames(getTotalFrames()+1);
            // This stamps the time the worker processed the frame, which can differ from the
            // frame's own timestamp while the queue is backed up.
            setLastNewFrameDateTime(BAbsTime.now());
          }
          fireNewFrame(record);
          recordToHistory(record);
        }
      });
    }    
  }
  
//////////////////////////////////////////////////////////////////////////////
// Internal Helper Methods
//////////////////////////////////////////////////////////////////////////////  
  
  private BBoxService getBoxService()
  {
    // The cast holds because isParentLegal only accepts a BBoxService parent.
    return (BBoxService) getParent();
  }

  
  private boolean requiresRegistering()
  {
    // This is true when anything needs frames, either live subscribers of the newFrame topic or
    // the history, and decides if the listener is registered.
    return (isSubscribed() 
      ||    getHistoryEnabled());
  }
  
  private void post(final Runnable runnable)
  {
    queue.enqueue(runnable);
  }


  private void recordToHistory(final BBoxFrameRecord record)
  {
    // The flag is checked again at write time because it may be turned off after a frame was
    // queued.
    if (!getHistoryEnabled())  return;
          
    try 
    {  
      BHistoryService service = 
         (BHistoryService) Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = service.getDatabase();
      try (HistoryDatabaseConnection conn = db.getDbConnection(null))
      {  
        BHistoryConfig config = getHistoryConfig();
        // The stored config is changed in place on every write, so the time zone and id always
        // follow the local zone and station name.
        config.setTimeZone(BTimeZone.getLocal());

        BHistoryId id = getHistoryId();
        // The "^" shorthand in the default id is expanded against the station name, so the default
        // history is named under this station.
        id = id.fromShorthand(Sys.getStation().getStationName());
        config.setId(id);

        // The history is created on first use and otherwise reconfigured, so config edits apply on
        // the next frame without restarting.
        if (!conn.exists(id))
        {
          conn.createHistory(config);
        }
        else
        {
          conn.reconfigureHistory(config);
        }
        
        BIHistory history = conn.getHistory(id);
        conn.append(history, record);  
        
        // Flush the record to the database.  
        conn.flush(history);
      }
    }
    catch(Exception e)
    {
      // Failures are logged and dropped so one bad write never kills the shared worker thread.
      log.error("Writing Box Analyzer History", e);
    }
  }
    

  
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
  
  private static final Log log = Log.getLog("boxStationAnalyzer");
  private static final BIcon icon = BIcon.std("magnifyingGlass.png");
  /**
   * These are volatile because changed() replaces them on the component thread while newRecord
   * reads them from the box service's thread.
   */
  private volatile PatternFilter userFilter = new PatternFilter("*");
  private volatile PatternFilter hostFilter = new PatternFilter("*");
  
  private static Worker worker;
  private static final Queue queue = new Queue();
  /**
   * This counts running analyzers and is guarded by the class lock with the worker field.
   */
  private static int startCount = 0;
}
