package com.tridium.history;

import com.tridium.history.log.BLogHistoryService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BIAgent;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistoryEventListener;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This encapsulates the logic to record the critical History operations on a
 * BHistoryDatabase, and re-execute these operations on the database after
 * recovery.
 *
 */
public class BDataRecoveryHistoryRecorder extends BObject
  implements BIAgent, HistoryEventListener
{

////////////////////////////////////////////////////////////////
// Logger
////////////////////////////////////////////////////////////////

  public static final Logger LOG = Logger.getLogger("history.dataRecovery");

////////////////////////////////////////////////////////////////
// Class  info
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryHistoryRecorder.class);

////////////////////////////////////////////////////////////////
// Property bindings
////////////////////////////////////////////////////////////////

  public final void   setDataRecoveryService(BIDataRecoveryService service) { dataRecoveryService = service; }
  public final BIDataRecoveryService getDataRecoveryService() { return dataRecoveryService; }
  private BIDataRecoveryService dataRecoveryService;


  public final void        setHistorySpace(BHistorySpace space) { db = space; }
  public final BHistorySpace getHistorySpace() { return db; }
  private BHistorySpace db;


  public final void            setLogHistoryService(BLogHistoryService service) { logHistoryService = service; }
  public final BLogHistoryService getLogHistoryService() { return logHistoryService; }
  private BLogHistoryService logHistoryService;

////////////////////////////////////////////////////////////////
// History Event Listener Methods
////////////////////////////////////////////////////////////////

  @Override
  public void historyEvent(BHistoryEvent event)
  {
    try
    {
      if (isEventCritical(event))
      {
        if (LOG.isLoggable(Level.FINE))
          LOG.fine("Recording history event " + event);
        // The record's key holds the shorthand-encoded event and the data part is always empty;
        // restore() decodes only the key, using a db-saved event as the decoding template.
        dataRecoveryService.append(db, BHistoryEvent.makeShorthand(event, true), EMPTY_DATA);
      }
    }
    catch(DataRecoveryServiceInFaultException ce)
    {
      // Once the recovery service reports a fault, this listener detaches itself so later events
      // are not attempted; any failure while detaching is ignored so the fault is still logged
      // below.
      try
      {
        ((BHistoryDatabase)db).removeHistoryEventListener(this);
      }
      catch(Throwable se)
      {
      }
      LOG.log(Level.WARNING, "DataRecoveryService in fault, could not append history event " + event + ". Stopped data recovery history recording.", ce);
    }
    catch(Throwable e)
    {
      // Other failures are logged per event and the listener stays registered, so recording
      // continues for the next event.
      LOG.log(Level.SEVERE, "Could not append history event to the DataRecoveryService, event " + event, e);
    }
  }

  /**
   * Only the event ids handled by restore() count as critical; every other id returns false and is
   * never recorded.
   */
  protected boolean isEventCritical(BHistoryEvent event)
  {
    switch(event.getId())
    {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 12:
      {
        BHistoryId eventHistoryId = event.getHistoryId();

        // see if the history that appears in the event is marked as non-critical
        // if so then we can ignore the event
        BHistoryConfig config = db.getConfig(eventHistoryId);
        // A history config flagged non-critical on its id slot opts that history out of recovery
        // recording.
        if (config != null && Flags.isNonCritical(config, BHistoryConfig.id))
          return false;

        // get the log ID history, if we cannot get the log id history, try to make
        // the name of the log history service
        BHistoryId logHistoryId = null;
        try
        {
          logHistoryId = logHistoryService.getHistoryConfig().getId();
        }
        catch(Throwable e)
        {
          // Falls back to an id built from the station name and "LogHistory" when the log history
          // service or its config cannot be reached, so log history events are still skipped.
          logHistoryId = BHistoryId.make(Sys.getStation().getStationName(), "LogHistory");
        }

        // if the history with the given event is the log history we can ignore the event
        return !event.getHistoryId().equals(logHistoryId);
      }

      default:
        return false;
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Restore
  //////////////////////////////////////////////////////////////////////////

  /**
   * History events are stored in the data recovery service as "keys and associated data".
   * In BDataRecoveryService this history event will be saved as a key and associated data.  When the
   * key and associated data are retrieved from the BDataRecoveryService they will be restored here as
   * a history event that will be applied to a BHistoryDatabase.
   *
   * Returns false if the event is of a type that cannot be restored.
   */
  public boolean restore(BHistorySpace db, IDataRecoveryRecord rec)
    throws Exception
  {
    // Used only as the decoding template, so the encoded key must match the format written by
    // makeShorthand in historyEvent().
    final BHistoryEvent referenceEvent = BHistoryEvent.makeDbSaved();
    BHistoryEvent event = null;

    try(HistorySpaceConnection conn = db.getConnection(null))
    {
      final byte[] key = rec.getKey();
      final ByteBuffer buf = new ByteBuffer(key);

      event = (BHistoryEvent)referenceEvent.decode(buf);
      if (LOG.isLoggable(Level.FINE))
        LOG.fine("Restoring history event " + event);

      switch(event.getId())
      {
        case 0: // create
        {
          BHistoryConfig config = event.getConfig();
          if (config != null)
          {
            try
            {
              conn.createHistory(config); //async?
            }
            catch(DuplicateHistoryException dhe)
            {
              // the history already exists, therefore we do not need to restore it
              if (LOG.isLoggable(Level.FINE))
                LOG.log(Level.FINE, "History already exists, could not restore history creation event " + event, dhe);
            }
          }
        }
        break;

        case 1: // delete
        {
          conn.deleteHistory(event.getHistoryId()); //async?
        }
        break;

        case 2: // append
        {
          BIHistory history = conn.getHistory(event.getHistoryId());
          BAbsTime lastTimestamp = conn.getLastTimestamp(history);
          BIHistoryRecordSet records = event.getRecordSet();

          // With no last timestamp the whole record set is appended; otherwise only records
          // strictly after it are, so replaying an append already persisted adds no duplicates.
          // For example, with a last timestamp of 10:05, records at 10:00 and 10:05 are skipped
          // and 10:10 is appended.
          if (lastTimestamp == null || lastTimestamp.isNull())
          {
            conn.append(history, records); //async?
          }
          else
          {
            int count = records.getRecordCount();
            for(int i = 0; i < count; ++i)
            {
              BHistoryRecord record = records.getRecord(i);
              if (record.getTimestamp().isAfter(lastTimestamp))
                conn.append(history, record); //async?
            }
          }
        }
        break;

        case 3: // update
        {
          BIHistory historyUp = conn.getHistory(event.getHistoryId());
          // For update events the record set is cast straight to a single record.
          conn.update(historyUp, (BHistoryRecord)event.getRecordSet()); //async?
        }
        break;

        case 4: // clear all records
        {
          conn.clearAllRecords(event.getHistoryId()); //async?
        }
        break;

        case 5: // clear old records
        {
          conn.clearOldRecords(event.getHistoryId(), event.getClearOldTime()); //async?
        }
        break;

        case 6: // rename
        {
          conn.renameHistory(event.getHistoryId(), event.getNewHistoryName()); //async?
        }
        break;

        case 7: // resize
        {
          // Resize is available only on a database connection, so the space must be a
          // BHistoryDatabase for this case.
          HistoryDatabaseConnection hdbConn = (HistoryDatabaseConnection)conn;
          hdbConn.resizeHistory(event.getHistoryId(), event.getCapacity(), event.getFullPolicy()); //async?
        }
        break;

        case 12: // database config
        {
          BHistoryDatabase hdb = (BHistoryDatabase)db;
          hdb.setConfig(event.getConfig());
        }
        break;

        default:
        {
          LOG.severe("DataRecoveryService could not restore unexpected history event '"+event+"'");
          // Unknown ids return false rather than throwing, so the caller can tell an unrestorable
          // record from a failed one.
          return false;
        }
      }
    }
    catch(Exception ex)
    {
      if (event != null)
        LOG.log(Level.SEVERE, "DataRecoveryService could not restore history event "+event, ex);
      else
        LOG.log(Level.SEVERE, "DataRecoveryService could not restore null history event", ex);
      // After logging, the exception is rethrown so the caller sees the failure.
      throw ex;
    }
    return true;
  }

  protected static final byte[] EMPTY_DATA = new byte[0];
}
