/*
 * Wraps one history table and guards it with a lock object supplied by the caller, so every read
 * and write of that table runs under the same monitor. Each call first checks that the table is
 * still bound, throwing HistoryDeletedException otherwise and stamping the table's last access
 * when it is, then forwards to the table. Once unbind clears the reference, any later call fails,
 * so a holder of a handle cannot reach a deleted table.
 */
package com.tridium.history.db;

import javax.baja.bql.BqlQuery;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Cursor;

/**
 * TableHandle gives synchronized access to a history table under its table lock.
 *
 */
public class TableHandle
{
  /**
   * The lock is passed in rather than created here, so other code that locks the same object is
   * serialized with every handle call.
   */
  public TableHandle(BHistoryDbTable table, Object tableLock)
  {
    this.table = table;
    this.tableLock = tableLock;
  }

  public boolean isBound()
  {
    synchronized (tableLock)
    {
      return table != null;
    }
  }

  /**
   * Package-private; after this call every checked method throws HistoryDeletedException, while
   * isBound reports false.
   */
  void unbind()
  {
    synchronized (tableLock)
    {
      table = null;
    }
  }

  /**
   * Java monitors are reentrant, so this can lock tableLock again while a caller already holds it;
   * each successful check also stamps the table's last access.
   */
  private void checkTable()
    throws HistoryDeletedException
  {
    synchronized (tableLock)
    {
      if (table == null)
      {
        throw new HistoryDeletedException();
      }

      table.updateLastAccess();
    }
  }

  public BHistoryConfig getConfig()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.getConfig();
    }
  }

  public void setConfig(BHistoryConfig config)
  {
    synchronized (tableLock)
    {
      checkTable();
      table.setConfig(config);
    }
  }

  public int getRecordCount()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.getRecordCount();
    }
  }

  public BAbsTime getFirstTimestamp()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.getFirstTimestamp();
    }
  }

  public BAbsTime getLastTimestamp()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.getLastTimestamp();
    }
  }

  public BHistoryRecord getLastRecord()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.getLastRecord();
    }
  }

  /**
   * Only creating the cursor runs under the lock; records read later through it are not guarded by
   * this handle.
   */
  public Cursor<BHistoryRecord> scan(boolean descending)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.scan(descending);
    }
  }

  public Cursor<BHistoryRecord> timeQuery(BAbsTime startTime, BAbsTime endTime, boolean descending)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.timeQuery(startTime, endTime, descending);
    }
  }

  public Cursor<BHistoryRecord> bqlQuery(BqlQuery query)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.bqlQuery(query);
    }
  }

  public void renameHistory(String historyName)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      table.renameHistory(historyName);
    }
  }

  public void resize(BCapacity capacity, BFullPolicy fullPolicy)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      table.resize(capacity, fullPolicy);
    }
  }

  public void flush()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      table.flush();
    }
  }

  public void append(BIHistoryRecordSet newRecords)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      table.append(newRecords);
    }
  }

  public void update(BHistoryRecord oldRecord, BHistoryRecord newRecord)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkTable();
      table.update(oldRecord, newRecord);
    }
  }

  /**
   * Adds change to the table's subscription count for the source and returns the table's result;
   * package-private and, like the rest, refused once unbound.
   */
  int updateHistorySubscriptionCount(BComponent source, int change)
  {
    synchronized (tableLock)
    {
      checkTable();
      return table.updateHistorySubscriptionCount(source, change);
    }
  }

  private BHistoryDbTable table;
  /**
   * Final so that every call on this handle always locks the same object.
   */
  private final Object tableLock;

}
