/*
 * Serves a local history database connection: it reads and writes one history's records through
 * that history's table handle, creates, recreates, deletes, renames, clears and resizes histories
 * on disk, and keeps the database's config index in step with the files. Record operations go
 * through getTableHandle, which accepts only BLocalDbHistory instances, while structural
 * operations look tables up by id in the database's table cache. Delete and rename hold the
 * table-cache lock while files and index change. Changes fire history events when the database has
 * listeners, and several also post audit events and nav-removal events. The context given at
 * construction supplies the user for permission checks and audit user names.
 */
package com.tridium.history.db;

import com.tridium.history.BHistoryTimeQuery;
import com.tridium.history.file.BFileHistoryTable;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.collection.BITable;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.BStorageType;
import javax.baja.history.BTrendFlags;
import javax.baja.history.BTrendRecord;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Local History database connection
 *
 */
public class LocalDbConnection
  extends HistoryDatabaseConnection
{

  /**
   * The context may be null; update then skips auditing, delete posts no audit event, and the
   * clear methods audit with an empty user name.
   */
  LocalDbConnection(BLocalHistoryDatabase localDb, Context cx)
  {
    this.localDb = localDb;
    this.cx = cx;
  }

////////////////////////////////////////////////////////////////
// HistoryDatabaseConnection
////////////////////////////////////////////////////////////////

  public BHistoryDatabase getHistoryDatabase()
  {
    return localDb;
  }

  /**
   * A history counts as existing exactly when the config index holds an entry for its id; the
   * database is checked for being open first.
   */
  public boolean exists(BHistoryId id)
  {
    localDb.checkOpen();
    return localDb.getConfig(id) != null;
  }

  /**
   * A new BLocalDbHistory wrapper is built on each call, so two calls for one id give distinct
   * objects over the same table; null means no config is indexed.
   */
  public BIHistory getHistory(BHistoryId historyId)
  {
    localDb.checkOpen();

    // No need to cache History objects; they map directly to the table cache
    if (!exists(historyId))
    {
      return null;
    }
    else
    {
      return new BLocalDbHistory(localDb, historyId);
    }
  }

  /**
   * These read methods delegate to the table handle and raise HistoryException for a null history
   * or one that is not a BLocalDbHistory.
   */
  public int getRecordCount(BIHistory history)
    throws HistoryException
  {
    return getTableHandle(history).getRecordCount();
  }

  public BAbsTime getFirstTimestamp(BIHistory history)
    throws HistoryException
  {
    return getTableHandle(history).getFirstTimestamp();
  }

  public BAbsTime getLastTimestamp(BIHistory history)
    throws HistoryException
  {
    return getTableHandle(history).getLastTimestamp();
  }

  public BHistoryRecord getLastRecord(BIHistory history)
    throws HistoryException
  {
    return getTableHandle(history).getLastRecord();
  }

  public void append(BIHistory history, BIHistoryRecordSet newRecords)
    throws HistoryException
  {
    getTableHandle(history).append(newRecords);
    // The appended event is built only after the table append returns, so a failed append fires
    // nothing.
    if (localDb.hasHistoryEventListeners())
    {
      localDb.fireHistoryEvent(BHistoryEvent.makeAppended(history.getId(), newRecords));
    }
  }

  public void update(BIHistory history, BHistoryRecord record)
    throws HistoryException
  {
    if (record instanceof BTrendRecord)
    {
      BTrendRecord trec = (BTrendRecord)record;

      // Set trend flag 8 to mark the record as updated
      BTrendFlags inFlags = trec.getTrendFlags();
      // Trend flag 8 is set on the caller's record before it is written, so the stored copy
      // carries the updated mark.
      trec.setTrendFlags(inFlags.set(8, true));
    }

    Auditor auditor = Nre.auditor;
    BHistoryRecord oldRecord = null;
    String userName = null;

    // A user name is looked up only when an auditor is installed and the context has a user;
    // without one, no old record is made and no audit is posted.
    if (auditor != null && cx != null && cx.getUser() != null)
    {
      userName = cx.getUser().getUsername();
    }

    if (userName != null)
    {
      // A blank record from the history's config is handed to the table update with the new
      // record, and its data summary becomes the audit event's old value.
      oldRecord = history.getConfig().makeRecord();
    }

    getTableHandle(history).update(oldRecord, record);

    // Auditing keys off oldRecord, which exists only when a user name was found above.
    if (oldRecord != null)
    {
      auditor.audit(
        new AuditEvent("Changed",
                       "history:" + history.getId().encodeToString(),
                       "Update " + record.getTimestamp().toString(BHistoryRecord.TIMESTAMP_FACETS),
                       oldRecord.toDataSummary(cx),
                       record.toDataSummary(cx),
                       userName));
    }

    if (localDb.hasHistoryEventListeners())
    {
      localDb.fireHistoryEvent(BHistoryEvent.makeUpdated(history.getId(), record));
    }
  }

  public Cursor<BHistoryRecord> scan(BIHistory history)
    throws HistoryException
  {
    return scan(history, false);
  }

  public Cursor<BHistoryRecord> scan(BIHistory history, boolean descending)
    throws HistoryException
  {
    // Ascending order is the default through the one-argument overload.
    return getTableHandle(history).scan(descending);
  }

  public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime startTime, BAbsTime endTime)
    throws HistoryException
  {
    return timeQuery(history, startTime, endTime, false);
  }

  public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime startTime, BAbsTime endTime, boolean descending)
    throws HistoryException
  {
    // The query results will load data on demand
    return new BHistoryTimeQuery((BLocalDbHistory)history, startTime, endTime, descending);
  }

  public void flush(BIHistory history)
  {
    getTableHandle(history).flush();
  }

  /**
   * The global history counter in Metrics is incremented before the duplicate check and before any
   * file is made.
   */
  protected final void doCreateHistory(BHistoryConfig config)
  {
    BHistoryId id = config.getId();

    //increment the history counter in Metrics
    if (!Metrics.incrementHistory(id.getDeviceName(), id.getHistoryName()))
    {
      //we have exceeded global history capacity, fail the creation
      BComplex comp = config.getParent();
      // Logs only when the config has no parent, or its parent is a history extension whose fault
      // cause lacks the message yet; other parent types skip the log, but the exception is thrown
      // either way.
      if(null == comp || comp instanceof BHistoryExt
          && !((BHistoryExt)comp).getFaultCause().contains("Exceeded Global Capacity history limit."))
      {
        log.severe("Exceeded Global Capacity history limit.");
      }
      throw new HistoryException("Exceeded Global Capacity history limit.");
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("Creating history for " + id + "...");
    }

    if (exists(id))
    {
      throw new DuplicateHistoryException(id);
    }

    // Deep copy, we own the config
    config = (BHistoryConfig)config.newCopy(true);

    // construct the table
    BHistoryDbTable table = null;
    // Both branches build a file-backed table; any other storage type is only warned about.
    if (config.getStorageType() == BStorageType.file)
    {
      table = BFileHistoryTable.make(localDb, config, localDb.isLocal(id));
    }
    else
    {
      log.warning("Unsupported storage type: " + config.getStorageType() + ", using file storage.");
      table = BFileHistoryTable.make(localDb, config, localDb.isLocal(id));
    }

    // make the file; the config is only indexed once this succeeds
    try
    {
      // Opening the table is what creates the history file on disk.
      table.open(); // this will create the file
    }
    catch (Exception e)
    {
      // Cleanup failures are swallowed so the thrown HistoryException wraps the original open
      // failure.
      try
      {
        table.delete();
      }
      catch (Exception e2)
      {
      }

      throw new HistoryException(e);
    }
    
    // The table is closed right after creation, and only then is the config indexed, so a failed
    // create leaves no index entry.
    table.close();

    localDb.getConfigIndex().add(id, config);

    if (log.isLoggable(Level.FINE))
    {
      log.fine("History created for " + id + ".");
    }
  }

  /**
   * Replaces an existing history with one built from newConfig, either moving the old data aside
   * under a new name or deleting it; an unknown id is simply created.
   */
  public void recreateHistory(BHistoryConfig newConfig,
                              boolean saveOld)
  {
    newConfig = (BHistoryConfig)newConfig.newCopy(true); // It's our copy

    localDb.checkOpen();
    if (!exists(newConfig.getId()))
    {
      createHistory(newConfig);
      return;
    }

    BHistoryDbTable origTable = this.getTable(newConfig.getId());
    origTable.getTableHandle();

    // Example: for history Temp where Temp_cfg0 already exists, index goes 0 then 1 and the old
    // data is renamed to Temp_cfg1.
    if (saveOld)
    {
      // Find a unique history id (such as devName, e:HistoryName1_cfg13)
      BHistoryId origId = newConfig.getId();
      String baseName = origId.getHistoryName();
      int index = 0;
      BHistoryId newId = BHistoryId.make(origId.getDeviceName(), baseName + "_cfg" + index);
      while (this.exists(newId))
      {
        index++;
        newId = BHistoryId.make(newId.getDeviceName(), baseName + "_cfg" + index);
      }
      this.renameHistory(origId, newId.getHistoryName());
      // The original table is closed only after the rename has moved its file.
      origTable.close();
    }
    else
    {
      // Delete history
      this.deleteHistory(newConfig.getId());
    }

    // create the new history
    this.createHistory(newConfig);
  }

  /**
   * Permission is checked only when the history resolves; an unknown id falls through to the
   * not-found handling below.
   */
  public final void doDeleteHistory(BHistoryId id)
  {
    BIHistory history = getHistory(id);
    if (history != null)
    {
      BPermissions permissions = history.getPermissions(cx);
      if (!permissions.hasAdminWrite())
      {
        throw new PermissionException("User does not have permission to delete history " + id);
      }
    }

    synchronized (localDb.getTableCache())
    {
      BHistoryDbTable table = localDb.getTable(id);
      // With no table for the id, the file is removed directly; a missing file means not found and
      // a failed delete raises HistoryException.
      if (table == null)
      {
        File f = localDb.getFile(id, false);
        if (!f.exists())
        {
          throw new HistoryNotFoundException(id);
        }
        if (!f.delete())
        {
          throw new HistoryException("Cannot delete history " + id + ".");
        }
      }
      else
      {
        // Closing first keeps the open file from blocking its deletion.
        table.close(); // close the file first
        table.delete();
        localDb.removeTable(id);
      }
      localDb.getConfigIndex().remove(id);

      String devName = id.getDeviceName();
      // After the removal, a device with no histories left has its directory deleted, is dropped
      // from the index and is removed from the nav tree under the history root.
      if (devName != null)
      {
        //when we remove a history from a local device, need to check for empty device and delete the dir for it too.
        BHistoryDevice histDev = localDb.getDevice(devName);
        if (histDev != null)
        {
          BIHistory[] histories = localDb.getConfigIndex().listHistories(histDev, false);
          if (histories == null || histories.length < 1)
          {
            File dirToRemove = localDb.getDeviceDirectory(devName);
            if (dirToRemove != null)
            {
              localDb.deleteDirectory(dirToRemove);
              localDb.getConfigIndex().removeDevice(devName);
              BOrd parentOrd = BOrd.make("local:|history:");
              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(parentOrd, devName, null));
            }
          }
        }
      }

      if (getHistoryDatabase().hasHistoryEventListeners())
      {
        getHistoryDatabase().fireHistoryEvent(BHistoryEvent.makeDeleted(id));
      }
      
      // Remove from nav space
      BOrd parentOrd = BOrd.make("local:|history:/" + id.getDeviceName() );
      // The history node is removed from under its device node in the nav tree.
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(parentOrd, id.getHistoryName(), null));
      
      // Removal is audited only when the connection has a context, with an empty before/after
      // value.
      if (cx != null)
      {
        //Remove history audit event
        Auditor auditor = Nre.auditor;

        if(auditor != null)
        {
          String userName = "";
          if (cx != null && cx.getUser() != null)
          {
            userName = cx.getUser().getUsername();
          }
          auditor.audit(new AuditEvent("Removed",
            "history:" + id.encodeToString(),
            "",
            "", "",userName));
        }
      }
    }
  }

  /**
   * Renames a history within its device, first by renaming the file itself and, if that fails, by
   * asking the table to rename; both paths run under the table-cache lock.
   */
  public void doRenameHistory(BHistoryId oldId, String historyName)
  {
    localDb.checkOpen();

    synchronized (localDb.getTableCache())
    {
      // The table is cast to BFileHistoryTable, so only file-backed histories can be renamed here.
      BFileHistoryTable table = (BFileHistoryTable)getTable(oldId);
      if (table == null)
      {
        throw new HistoryNotFoundException(oldId);
      }

      // First try to rename the history file itself
      synchronized (table.getTableLock())
      {
        // The table is closed under its own lock before the file is moved so no open handle points
        // at the old path.
        table.close();

        // rename
        BHistoryId fNewId = BHistoryId.make(oldId.getDeviceName(), historyName);
        final File fOldFile = localDb.getFile(oldId, false);
        final File fNewFile = localDb.getFile(fNewId, true);
        // The file rename runs as a privileged action and reports success as a Boolean.
        boolean renamed = ((Boolean)AccessController.doPrivileged(new PrivilegedAction()
        {
          public Object run()
          {
            return Boolean.valueOf(fOldFile.renameTo(fNewFile));
          }
        })).booleanValue();

        if (renamed)
        {
          // With the file moved, the old table is deleted and evicted from the cache so the old id
          // no longer resolves to it.
          table.delete();
          localDb.removeTable(oldId);

          // finish rename
          AccessController.doPrivileged(new PrivilegedAction()
          {
            public Object run()
            {
              // The new id is written into the renamed file before reindexing.
              BFileHistoryTable.setId(fNewFile, fNewId);
              return null;
            }
          });

          localDb.getConfigIndex().remove(oldId);
          // The indexed config comes from the table looked up under the new id, after setId has
          // stamped that id into the file.
          localDb.getConfigIndex().add(fNewId, getTable(fNewId).getConfig());

          return;
        }
      }

      // The file rename failed, so rename through the table instead
      table = (BFileHistoryTable)getTable(oldId);
      if (table == null)
      {
        throw new HistoryNotFoundException(oldId);
      }
      table.renameHistory(historyName);
    }
  }

  /**
   * Empties a history, auditing the counts before and after; for example 120 records cleared gives
   * an old value of "120 records".
   */
  public void clearAllRecords(BHistoryId id)
  {
    BIHistory history = getHistory(id);
    if (history != null)
    {
      BPermissions permissions = history.getPermissions(cx);
      if (!permissions.hasAdminWrite())
      {
        throw new PermissionException("User does not have permission to clear all records from history " + id);
      }
    }

    // The table is looked up separately from the permission check, so an id with no table raises
    // HistoryNotFoundException.
    BHistoryDbTable table = getTable(id);
    if (table == null)
    {
      throw new HistoryNotFoundException(id);
    }

    int oldCount = table.getRecordCount();
    table.clear();

    Auditor auditor = Nre.auditor;

    if (auditor != null)
    {
      String userName = "";
      if (cx != null && cx.getUser() != null)
      {
        userName = cx.getUser().getUsername();
      }
      auditor.audit(
        new AuditEvent("Invoked",
                       "history:" + id.encodeToString(),
                       "Clear",
                       Integer.toString(oldCount) + " records",
                       Integer.toString(table.getRecordCount()) + " records",
                       userName));
    }

    if (localDb.hasHistoryEventListeners())
    {
      localDb.fireHistoryEvent(BHistoryEvent.makeClearedAll(id));
    }
  }

  /**
   * Removes the records older than the given time, with the same permission, not-found, audit and
   * event steps as clearAllRecords.
   */
  public void clearOldRecords(BHistoryId id, BAbsTime before)
  {
    BIHistory history = getHistory(id);
    if (history != null)
    {
      BPermissions permissions = history.getPermissions(cx);
      if (!permissions.hasAdminWrite())
      {
        throw new PermissionException("User does not have permission to clear old records from history " + id);
      }
    }

    BHistoryDbTable table = getTable(id);
    if (table == null)
    {
      throw new HistoryNotFoundException(id);
    }

    int oldCount = table.getRecordCount();
    table.clear(before);

    Auditor auditor = Nre.auditor;

    if (auditor != null)
    {
      String userName = "";
      if (cx != null && cx.getUser() != null)
      {
        userName = cx.getUser().getUsername();
      }

      auditor.audit(
        new AuditEvent("Invoked",
                       "history:" + id.encodeToString(),
                       "Clear before " + before.toString(BHistoryRecord.TIMESTAMP_FACETS),
                       Integer.toString(oldCount) + " records",
                       Integer.toString(table.getRecordCount()) + " records",
                       userName));
    }

    if (localDb.hasHistoryEventListeners())
    {
      localDb.fireHistoryEvent(BHistoryEvent.makeClearedOld(id, before));
    }
  }

  /**
   * The connection holds only references to the database and context, so closing has nothing to
   * release.
   */
  protected void doClose()
  {
    // no-op
  }

  /**
   * Changes a history's capacity and full policy; an unknown id raises HistoryNotFoundException
   * and no event fires.
   */
  public void resizeHistory(BHistoryId id, BCapacity capacity, BFullPolicy fullPolicy)
  {
    localDb.checkOpen();
    BHistoryDbTable table = this.getTable(id);

    if (table == null)
    {
      throw new HistoryNotFoundException(id);
    }

    table.resize(capacity, fullPolicy);
    if (localDb.hasHistoryEventListeners())
    {
      localDb.fireHistoryEvent(BHistoryEvent.makeResized(id, capacity, fullPolicy));
    }

  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private TableHandle getTableHandle(BIHistory history)
    throws HistoryException
  {
    // Both a null history and a history of another type are rejected with HistoryException rather
    // than a runtime error.
    if (history == null)
      throw new HistoryException("Cannot get table handle for null history");
    if (history instanceof BLocalDbHistory)
    {
      BLocalDbHistory localHistory = (BLocalDbHistory)history;
      return localHistory.getTable();
    }
    else
    {
      throw new HistoryException(history.getId() + " is not a BLocalDbHistory");
    }
  }

  /**
   * Returns null when the database has no table for the id; callers check for that.
   */
  private BHistoryDbTable getTable(BHistoryId id)
  {
    return localDb.getTable(id);
  }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BLocalHistoryDatabase localDb;
  private HashMap<BHistoryId, BLocalDbHistory> openedHistories = new HashMap<BHistoryId, BLocalDbHistory>();
  /**
   * The caller's context, used for permissions, audit user names and record data summaries; it may
   * be null.
   */
  private Context cx;
}
