/*
 * Abstract base for one history's storage table. Each public operation takes the shared table
 * lock, does its bookkeeping, then calls a protected do* hook that a subclass implements. open()
 * must succeed before data access: it checks that the table is not deleted and the id is valid,
 * replaces any old TableHandle with a new one bound to this table and lock, calls doOpen(), and
 * trims the table when it holds more records than its capacity allows. close() flushes, releases
 * the handle and drops every history source subscription, while delete() closes and then marks the
 * table so later open() calls fail. bqlQuery() turns a select query's timestamp ordering and
 * predicate into a timeQuery() call.
 */
package com.tridium.history.db;

import com.tridium.bql.Range;
import com.tridium.bql.RangeSet;
import com.tridium.bql.SelectQuery;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.bql.BqlQuery;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.InvalidHistoryIdException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.query.BOrderByColumn;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.spy.Spy;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryDbTable  extends BObject
{
  public BHistoryDbTable()
  {
  }

  /**
   * Goes through setConfig so doConfigChanged() runs under the lock; a subclass override of that
   * hook therefore runs before the subclass's own field initializers.
   */
  public BHistoryDbTable(BHistoryConfig config)
  {
    setConfig(config);
  }

///////////////////////////////////////////////////////////////////////////////////////
// public
///////////////////////////////////////////////////////////////////////////////////////

  public TableHandle getTableHandle() { synchronized(tableLock) { return handle; } }

  public BHistoryConfig getConfig() { synchronized(tableLock) { return config; } }

  /**
   * The hook is called while tableLock is still held, so no other locked table operation can run
   * between the config swap and the hook.
   */
  public void setConfig(BHistoryConfig newConfig) 
  { 
    synchronized(tableLock)
    {
      config = newConfig;
      configChanged();
    }
  }

  /**
   * The table must use this lock to synchronize
   * all database access
   */
  public Object getTableLock() { return tableLock; }

  public boolean isOpen() { synchronized(tableLock) { return open; } }

  public final void open() throws HistoryException
  {
    synchronized(tableLock)
    {
      // Checked first so a deleted table can never be reopened.
      checkDeleted();
      updateLastAccess();
      // Access time is refreshed even when already open, so repeated open() calls keep a table
      // from looking idle.
      if (open) return;

      if (!getConfig().getId().isValid())
        throw new InvalidHistoryIdException(getConfig().getId());

      // create handle
      if (handle != null) { handle.unbind(); handle = null; }
      // The old handle is unbound before a new one is made, so anyone holding it sees it as no
      // longer bound; BLocalDbHistory looks the table up again in that case.
      handle = new TableHandle(this, tableLock);

      // attempt to open
      doOpen();
      // Set only after doOpen() returns; if doOpen() throws, the table stays closed but keeps the
      // new handle.
      open = true;

      // now that we're open check to see if we need to resize
      BCapacity capacity = getConfig().getCapacity();
      // Only record-count capacity is enforced here; e.g. with maxRecords 500 and 620 stored
      // records, resize() is called with the current capacity and full policy.
      if (capacity.isByRecordCount())
      {
        if (getRecordCount() > capacity.getMaxRecords())
        {
          BFullPolicy fullPolicy = getConfig().getFullPolicy();
          resize(capacity, fullPolicy);
        }
      }
    }
  }
  protected abstract void doOpen() throws HistoryException;

  public final void close()
  {
    synchronized(tableLock)
    {
      if (open)
      {
        // Flush failures are printed and swallowed so closing always goes on to doClose() and
        // handle release.
        try { flush(); } catch(Exception ex) { ex.printStackTrace(); }
        try { doClose(); } catch(Exception ignore) {}
        handle.unbind();
        handle = null;
        open = false;
        // Reset to 0 so that checkLastAccess() reports the closed table as stale for any positive
        // stale time.
        lastAccess = 0L;
        // Runs after open is false, so a concurrent updateHistorySubscriptionCount() that rechecks
        // open makes no further changes.
        unsubscribeAllHistorySources();
      }
    }
  }
  protected abstract void doClose();

  public final void flush() throws HistoryException
  {
    synchronized(tableLock)
    {
      // A closed table is skipped without error rather than reopened.
      if (!open) return;
      updateLastAccess();
      doFlush();
    }
  }
  protected abstract void doFlush()
    throws HistoryException;

  protected final void checkDeleted() throws HistoryDeletedException
  {
    synchronized(tableLock)
    {
      if (deleted) throw new HistoryDeletedException(config.getId());
    }
  }

  public final boolean delete()
  {
    synchronized(tableLock)
    {
      close();
      // close() runs first so data is flushed and subscriptions are released; deleted is set only
      // when doDelete() reports success, and from then on open() throws HistoryDeletedException.
      if (doDelete())
      {
        deleted = true;
        return true;
      }
      return false;
    }
  }
  protected abstract boolean doDelete();

  public final void renameHistory(String newName)
  {
    synchronized (tableLock)
    {
      doRenameHistory(newName);
    }
  }
  protected abstract void doRenameHistory(String newName);

  /**
   * Called by open() when over capacity and by callers with a new capacity; unlike clear() it does
   * not open the table first.
   */
  public final void resize(BCapacity newCapacity, BFullPolicy newFullPolicy)
  {
    synchronized(tableLock)
    {
      doResize(newCapacity, newFullPolicy);
    }
  }
  protected abstract void doResize(BCapacity newCapacity, BFullPolicy newFullPolicy);

  public final void clear()
  {
    synchronized(tableLock)
    {
      // Opening first means doClear() always runs on an open table, and a deleted table or invalid
      // id throws here.
      open();
      doClear();
    }
  }
  protected abstract void doClear();

  public final void clear(BAbsTime dateToDeleteBefore)
  {
    synchronized(tableLock)
    {
      open();
      doClear(dateToDeleteBefore);
    }
  }
  protected abstract void doClear(BAbsTime dateToDeleteBefore);

  public void updateLastAccess()
  {
    // don't keep track of lastAccess time for warm up thread
    synchronized(tableLock)
    {
      // Access is also not recorded while the migration system property is set, so migrating does
      // not make tables look recently used.
      if ((Thread.currentThread() != BLocalHistoryDatabase.WARM_UP_THREAD) && !isMigrationMode) lastAccess = Clock.ticks();
    }
  }

  public boolean checkLastAccess(long now, long relMillis)
  {
    synchronized(tableLock)
    {
      // Times are in Clock.ticks() units; e.g. now 100000 and relMillis 30000 give staletime
      // 70000, so lastAccess 80000 counts as recent and 60000 as stale.
      long staletime = now - relMillis;

      // don't bother checking if duration has flipped sign
      if (staletime < 0) return true;
      return lastAccess >= staletime;
    }
  }


///////////////////////////////////////////////////////////////////////////////////////
// access methods
///////////////////////////////////////////////////////////////////////////////////////

  public abstract int getRecordCount()
    throws HistoryException, UnsupportedOperationException;

  public abstract BAbsTime getFirstTimestamp() throws HistoryException;

  public abstract BAbsTime getLastTimestamp() throws HistoryException;

  public abstract BHistoryRecord getLastRecord() throws HistoryException;

  public Cursor<BHistoryRecord> scan(boolean descending)
    throws HistoryException
  {
    // Null start and end mean no bound on either side.
    return timeQuery(null, null, descending);
  }

  public abstract Cursor<BHistoryRecord> timeQuery(BAbsTime startTime, BAbsTime endTime, boolean descending)
    throws HistoryException;

  public Cursor<BHistoryRecord> bqlQuery(BqlQuery q)
    throws HistoryException
  {
    // Any BqlQuery other than a SelectQuery fails here with ClassCastException.
    SelectQuery selQuery = (SelectQuery)q;

    RangeSet timestampRangeSet = null;
    Range firstRange = null;
    Range lastRange = null;
    boolean descending = false;

    // Only the timestamp column's direction matters; other order-by columns are ignored, and if
    // timestamp appears more than once the last entry wins.
    if (selQuery.getSelect().hasOrdering())
    {
      BOrderByColumn[] cols = selQuery.getSelect().getOrdering().getOrderByColumns();

      for (int i = 0; i < cols.length; i++)
      {
        if (cols[i].getColumnExpression() instanceof BFieldExpression)
        {
          BFieldExpression colExp = (BFieldExpression)cols[i].getColumnExpression();
          if (colExp.getField().equals(BHistoryRecord.timestamp.getName()))
          {
            descending = !cols[i].isAscending();
          }
        }
      }
    }

    // Without a predicate the whole table is scanned; with one, only its timestamp constraints are
    // extracted.
    if (selQuery.hasPredicate())
    {
      timestampRangeSet = selQuery.getRange("timestamp", BAbsTime.TYPE, false);
    }
    else
    {
      return scan(descending);
    }

    if (timestampRangeSet.isAll())
    {
      return scan(descending);
    }
    else
    {
      // The sorted ranges are collapsed into one span from the first range's min to the last
      // range's max, so gaps are not excluded; e.g. 1:00–2:00 and 5:00–6:00 query 1:00 to 6:00. A
      // null min or max is passed on as is, as scan() does for an unbounded side.
      timestampRangeSet.sort();
      firstRange = timestampRangeSet.getRange(0);
      lastRange  = timestampRangeSet.getRange(timestampRangeSet.getCount()-1);

      return timeQuery((BAbsTime)firstRange.min, (BAbsTime)lastRange.max, descending);
    }
  }


///////////////////////////////////////////////////////////////////////////////////////
// data
///////////////////////////////////////////////////////////////////////////////////////

  public abstract int append(BIHistoryRecordSet recs)
    throws HistoryException;

  public abstract void update(BHistoryRecord orig, BHistoryRecord updated)
    throws HistoryException, UnsupportedOperationException;

  /**
   * Final entry point used by setConfig(); subclasses react by overriding doConfigChanged(), which
   * does nothing by default.
   */
  protected final void configChanged()
  {
    doConfigChanged();
  }

  protected void doConfigChanged()
  {
  }


///////////////////////////////////////////////////////////////////////////////////////
// Spy
///////////////////////////////////////////////////////////////////////////////////////

  public abstract Spy getTableSpy();

///////////////////////////////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDbTable.class);

///////////////////////////////////////////////////////////////////////////////////////
// Database and subscriptions
///////////////////////////////////////////////////////////////////////////////////////

  public BHistoryDatabase getDatabase() { return db; }
  public void setDatabase(BHistoryDatabase db) { this.db = db; }

  public void inspect() throws Exception {}

  /**
   * Adds change (positive or negative) to the subscription count held for historySource and
   * returns the number of distinct sources afterwards, or 0 when the table is closed.
   */
  int updateHistorySubscriptionCount(BComponent historySource, int change)
  {
    HashMap<BComponent,Integer> sources;

    synchronized(tableLock)
    {
      // return 0 immediately if db history is not open
      if (!open)
        return 0;

      // nothing to change, just report the current count
      if (change == 0) return historySources != null ? historySources.size() : 0;

      if (this.historySources == null) this.historySources = new HashMap<>();
      // The map reference is captured under tableLock and updated under its own monitor, so the
      // source callback below runs without holding tableLock.
      sources = historySources;
    }

    // second level lock on the sources map, separate from the table lock
    synchronized(sources)
    {
      // Rechecked because close() may have run between releasing tableLock and taking the map
      // lock.
      if (open)
      {
        // first call on history source
        if (historySource instanceof BIPollableHistorySource)
          ((BIPollableHistorySource)historySource).updateHistorySubscriptionCount(change);

        updateHistorySources(sources, historySource, change);
      }
    }

    synchronized(tableLock)
    {
      // release resources if no longer needed
      if ((this.historySources != null) && (historySources.isEmpty()))
      {
        // The empty map is discarded, so the next non-zero change starts a new one.
        this.historySources = null;
      }

      return historySources!=null ? historySources.size() : 0;
    }
  }

  /**
   * Adds change to the stored count and removes the entry when the sum is zero or less; e.g.
   * stored 2 with change -2 removes it, stored 2 with change +1 stores 3. A source not yet present
   * is stored with change as given.
   */
  private static void updateHistorySources(HashMap<BComponent,Integer> sources, BComponent historySource, int change)
  {
    // at this point we know change is a non-zero value

    Integer subscriptionCount = sources.get(historySource);

    if (subscriptionCount != null)
    {
      change = change + subscriptionCount;
      // check for subscriptionCount going to zero and remove
      if (change <= 0)
      {
        sources.remove(historySource);
        return;
      }
    }
    sources.put(historySource, new Integer(change));
  }

  /**
   * Each pollable source is told to drop its whole stored count (negated); failures are printed
   * and skipped so the remaining sources are still released, then the map is emptied and
   * discarded.
   */
  private void unsubscribeAllHistorySources()
  {
    if (this.historySources == null) return;
    synchronized(this.historySources)
    {
      Iterator<BComponent> iter = this.historySources.keySet().iterator();
      while (iter.hasNext())
      {
        BComponent src = iter.next();
        try
        {
          Integer count = this.historySources.get(src);
          if (src instanceof BIPollableHistorySource)
            ((BIPollableHistorySource)src).updateHistorySubscriptionCount(-1*count);
        }
        catch(Exception e)
        {
          // ignore since we are closing
          e.printStackTrace();
        }
      }
      this.historySources.clear();
    }
    this.historySources = null;
  }

///////////////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////////////

  private long lastAccess=0;
  private boolean open = false;
  /**
   * Set only by a successful delete() and never cleared.
   */
  private boolean deleted = false;
  private BHistoryDatabase db;
  private TableHandle handle;
  /**
   * Passed to TableHandle, so handle and subclass code serialize on the same monitor as this
   * class.
   */
  protected Object tableLock = new Object();
  private BHistoryConfig config;

  /**
   * Null whenever no source is subscribed; values are each source's net subscription count.
   */
  private HashMap<BComponent,Integer> historySources = null;

  /**
   * Read once, when the class loads.
   */
  private static final boolean isMigrationMode = Boolean.getBoolean("niagara.migration");

}
