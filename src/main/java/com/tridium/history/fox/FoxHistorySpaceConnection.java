/*
 * Carries out history reads, writes and admin actions on a remote station by forwarding each call
 * to the Fox channel that `space.channel()` returns, passing history ids or ords. `getHistory` and
 * `exists` check the space's own cache first, and `getHistory` stores each history it fetches
 * there. The summary-based accessors each make their own `getSummary` request. Read and record
 * calls rethrow `HistoryException` unchanged and wrap other exceptions in one. Admin calls,
 * `update` and `getHistory` wrap every failure in `FoxHistoryException`. `timeQuery` builds its
 * table locally rather than through the channel.
 */
package com.tridium.history.fox;

import com.tridium.history.BHistory;
import com.tridium.history.BHistoryTimeQuery;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * FoxHistorySpaceConnection forwards history operations over the
 * Fox channel of its BFoxHistorySpace.
 */
public class FoxHistorySpaceConnection implements HistorySpaceConnection
{

  /**
   * Package-private. The space provides both the channel used by every remote call and the cache
   * of fetched histories.
   */
  FoxHistorySpaceConnection(BFoxHistorySpace space, Context cx)
  {
    this.space = space;
    this.cx = cx;
  }

////////////////////////////////////////////////////////////////
// Histories
////////////////////////////////////////////////////////////////

  public BIHistory getHistory(BHistoryId historyId)
  {
    // A cache hit answers without a round trip and returns the same instance that was cached
    // earlier.
    BIHistory cached = space.get(historyId);
    if (cached != null)
      return cached;

    try
    {
      // On a miss the history is fetched remotely and cached, so later `getHistory` and `exists`
      // calls for this id stay local.
      BIHistory h = space.channel().getHistory(space, historyId);
      space.add(historyId, h);
      return h;
    }
    catch(Exception e)
    {
      // Every failure, including a `HistoryException`, is wrapped here with the id text as its
      // message.
      throw new FoxHistoryException(historyId.toString(), e);
    }
  }

  public BHistorySummary getSummary(BIHistory history)
  {
    try
    {
      // `HistoryException` is rethrown as is so it is not wrapped twice; any other exception is
      // wrapped in one.
      return space.channel().getSummary(history.getId());
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

  public int getRecordCount(BIHistory history)
  {
    try
    {
      // This method and the two timestamp accessors below each fetch a fresh summary, so reading
      // all three values costs three requests.
      BHistorySummary summary = space.channel().getSummary(history.getId());
      return summary.getRecordCount();
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

  public BAbsTime getFirstTimestamp(BIHistory history)
  {
    try
    {
      BHistorySummary summary = space.channel().getSummary(history.getId());
      return summary.getFirstTimestamp();
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

  public BAbsTime getLastTimestamp(BIHistory history)
  {
    try
    {
      BHistorySummary summary = space.channel().getSummary(history.getId());
      return summary.getLastTimestamp();
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

  public BHistoryRecord getLastRecord(BIHistory history)
  {
    try
    {
      // The last record is fetched by id on each call; nothing is cached.
      return space.channel().getLastRecord(history.getId());
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////
  
  public void append(BIHistory history, BIHistoryRecordSet newRecords)
    throws HistoryException
  {
    try
    {
      // The record set is forwarded as given, keyed by the history's id.
      space.channel().append(history.getId(), newRecords);
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }

  public void update(BIHistory history, BHistoryRecord record)
  {
    try
    {
      // For a trend record, the bit at index 8 of its trend flags is set on the passed object
      // itself before sending, so the caller's record is changed as well.
      if (record instanceof BTrendRecord) ((BTrendRecord)record).setTrendFlags(((BTrendRecord)record).getTrendFlags().set(8, true));
      space.channel().update(history.getId(), record);
    }
    catch(Exception e)
    { 
      // Update failures are printed and then wrapped, so the caller still sees the exception.
      e.printStackTrace();
      throw new FoxHistoryException("Cannot update record.", e); 
    }
  }

  /**
   * A scan is a time query with null start and end, and ascending order in this overload.
   */
  public Cursor<BHistoryRecord> scan(BIHistory history) { return timeQueryCursor(history, null, null, false); }

  public Cursor<BHistoryRecord> scan(BIHistory history, boolean descending) { return timeQueryCursor(history, null, null, descending); }
  
  public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime startTime, BAbsTime endTime) { return timeQuery( history, startTime, endTime, false); }
  
  public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime startTime, BAbsTime endTime, boolean descending)
    throws HistoryException
  {
    // Only `BHistory` instances are accepted, and any other `BIHistory` raises `HistoryException`.
    // The table comes from `BHistoryTimeQuery`, not from the channel.
    if (history instanceof BHistory) return new BHistoryTimeQuery( (BHistory)history, startTime, endTime, descending);
    throw new HistoryException(history + " is not a BHistory.");
  }

  public Cursor<BHistoryRecord> timeQueryCursor(BIHistory history, BAbsTime startTime, BAbsTime endTime, boolean descending)
    throws HistoryException
  {
    try
    { 
      // The channel takes the descending flag before the two times, which is a different argument
      // order from this method.
      return space.channel().timeQuery(history.getId(), descending, startTime, endTime);
    }
    catch(HistoryException e) { throw e; }
    catch(Exception e) { throw new HistoryException(e); }
  }
  
  /**
   * Always throws `UnsupportedOperationException`, not the declared `HistoryException`.
   */
  public void flush(BIHistory history) throws HistoryException { throw new UnsupportedOperationException("flush not supported remotely"); }

////////////////////////////////////////////////////////////////
// History Admin
////////////////////////////////////////////////////////////////
  
  public boolean exists(BHistoryId id)
  {
    // A cached history counts as existing without asking the remote side; only a cache miss makes
    // a request.
    if (space.get(id) != null) return true;

    try
    {
      return space.channel().exists(id);
    }
    catch(Exception e)
    { 
      e.printStackTrace();
      throw new FoxHistoryException(id.toString(), e); 
    }
  }
  
  
  public void createHistory(BHistoryConfig config)
    throws HistoryException
  {
    try
    {
      space.channel().createHistory(config);
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      throw new FoxHistoryException("Cannot create history for " + config, e); 
    }
  }

  /**
   * A single delete is sent as a one-element ord batch of the form "history:" + id, so its failure
   * carries the batch message.
   */
  public void deleteHistory(BHistoryId id) { deleteHistories(new BOrd[] {BOrd.make("history:" + id.toString()) }); }

  public void deleteHistories(BOrd[] ords)
    throws HistoryException
  {
    try
    {
      space.channel().deleteHistories(ords);
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      throw new FoxHistoryException("Cannot delete histories.", e); 
    }
  }
  
  public void renameHistory(BHistoryId id, String historyName)
    throws HistoryException
  {
    try
    {
      space.channel().renameHistory(id, historyName);
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      throw new FoxHistoryException("Cannot rename history for " + id.toString(), e); 
    }
  }

  /**
   * Sent as a one-element batch with the same "history:" + id ord form as `deleteHistory`.
   */
  public void clearAllRecords(BHistoryId id) throws HistoryException { clearAllRecords(new BOrd[] { BOrd.make("history:" + id.toString()) }); }

  public void clearAllRecords(BOrd[] ords)
    throws HistoryException
  {
    try
    {
      space.channel().clearAllRecords(ords);
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      throw new FoxHistoryException("Cannot clear records.", e); 
    }
  }
  
  public void clearOldRecords(BHistoryId id, BAbsTime before)
    throws HistoryException
  {
    // Sent as a one-element batch, like the other single-id admin calls.
    clearOldRecords(new BOrd[] { BOrd.make("history:" + id.toString()) }, before);
  }

  public void clearOldRecords(BOrd[] ords, BAbsTime before)
    throws HistoryException
  {
    try
    {
      space.channel().clearOldRecords(ords, before);
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      throw new FoxHistoryException("Cannot clear records.", e); 
    }
  }

  /**
   * Nothing is released here, because every call reaches the channel through the space.
   */
  public void close() { }

  private BFoxHistorySpace fox() { return space; }

  BFoxHistorySpace space;
  Context          cx;

}
