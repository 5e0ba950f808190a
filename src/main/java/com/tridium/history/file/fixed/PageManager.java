/*
 * Keeps a file-backed history as a ring of fixed-size pages that follow a 64-byte header, and
 * handles appends, updates, counts and time-range queries on it. Header state is read once by open
 * or built by the four-argument constructor for create, and it is persisted through writeHeader
 * whenever it is dirty. At most three Page objects stay in memory: the first page, the last page
 * and the most recently fetched other page, and only these are flushed. Records are addressed by a
 * logical index counted from the oldest record, which getRecordSpec turns into a page and offset.
 * findRecord runs a binary search on those indices to set the bounds for the cursors that query
 * and queryDesc return. Every public operation except the spy output runs under the table lock.
 */
package com.tridium.history.file.fixed;

import com.tridium.history.EmptyHistoryCursor;
import com.tridium.history.SchemaChangeException;
import com.tridium.history.file.BFileHistoryTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryCursor;
import javax.baja.history.HistoryException;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * PageManager manages a list of Page objects associated with a BFileHistoryTable.
 */
public class PageManager {

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public PageManager(BFileHistoryTable table, int recordSize)
  {
    // Used before open: the header, page size and capacity all come from the file, and only the
    // record size is checked against it.
    this.table = table;
    this.recordSize = recordSize;
  }

  /**
   * Used before create: the given sizes build an in-memory header that create then starts writing.
   */
  public PageManager(BFileHistoryTable table, int pageSize, int recordSize, int capacity)
  {
    this.table = table;
    this.recordSize = recordSize;
    this.capacity = capacity;
    this.header = new Header(pageSize, recordSize, capacity);
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  public void create()
    throws IOException
  {
    // create depends on the header from the four-argument constructor; nextLast then writes the
    // first empty page and the header.
    if (header == null) throw new IllegalStateException("For create, pageSize and recsPerPage must be specified.");
    nextLast();
  }

  public void open()
    throws IOException
  {
    // The table lock is held for the whole repair-and-load sequence so that no append or query
    // sees a half-corrected header.
    synchronized (table.getTableLock())
    {
      header = readHeader(null);

      // the header contains the record size
      if (header.getRecordSize() != recordSize)
        throw new SchemaChangeException("Record length has changed: " + header.getRecordSize() + " != " + recordSize);

      // drop any partial trailing page and correct the page count
      long len = table.length() - 64L;
      // Page bytes start after the 64-byte header. For example, 10304 bytes of file with 4096-byte
      // pages gives len 10240, pageCount 2 and extraBytes 2048.
      long pageSize = header.getPageSize();
      int extraBytes = (int)(len % pageSize);
      int pageCount = (int)(len / pageSize);

      // A partial page is treated as a torn write: the header is clamped to the whole pages and
      // the file is truncated to 64 + pageCount * pageSize.
      if (extraBytes != 0)
      {
        header.setPageCount(pageCount);
        if (header.getLastPage() > pageCount-1)
          header.setLastPage(pageCount-1);
        if (header.getFirstPage() > pageCount-1)
          header.setFirstPage(header.getNextFirstPage());
        writeHeader();
        table.setLength(64L + pageCount * pageSize);
      }

      // keep the header page count in line with the file length
      if (pageCount != header.getPageCount())
      {
        // This also applies when there is no partial page but the stored count disagrees with the
        // length, so first and last are clamped into the pages that actually exist.
        header.setPageCount(pageCount);
        if (header.getLastPage() > pageCount-1)
          header.setLastPage(pageCount-1);
        if (header.getFirstPage() > pageCount-1)
          header.setFirstPage(header.getNextFirstPage());
        writeHeader();
      }

      // After open, the capacity comes from the file, not from any constructor argument.
      capacity = header.getCapacity();

      int firstIndex = header.getFirstPage();
      int lastIndex = header.getLastPage();

      firstPage = readPage(firstIndex);
      // When the ring holds one page, firstPage and lastPage are the same object, and other code
      // compares them by reference.
      if (firstIndex == lastIndex)
        lastPage = firstPage;
      else
        lastPage = readPage(lastIndex);

      // last page is empty; fall back to the previous page
      if (lastPage.getRecordCount() == 0)
      {
        // previousPage returns -1 when the last page is also the first page, so an empty
        // single-page history keeps its empty page.
        int prevPage = previousPage(lastPage.index);
        if (prevPage != -1)
        {
          lastPage = readPage(prevPage);
          header.setPageCount(pageCount--);
          header.setLastPage(lastPage.index);
          writeHeader();
        }
      }

      // trim excess records beyond capacity when rolling
      int recCount = computeRecordCount();
      // Trimming is limited to an excess smaller than one page of records under the roll policy,
      // and trimFromStart works only within the first page.
      int excess = recCount - capacity;
      if (excess > 0 && excess < header.getRecordsPerPage() && table.getConfig().getFullPolicy() == BFullPolicy.roll)
      {
        firstPage.trimFromStart(excess);
        // This is called again so that the cached recordCount reflects the trimmed first page.
        computeRecordCount();
      }
    }
  }

  /** Flush any dirty pages to the file. */
  public boolean flush()
    throws IOException
  {
    // writePage is called before the || test, so every dirty page is written and none is skipped
    // by short-circuiting.
    boolean mod = false;
    synchronized (table.getTableLock())
    {
      mod = writePage(firstPage);
      mod = writePage(lastPage) || mod;
      mod = writePage(recent) || mod;
    }
    return mod;
  }

  /** Close this list of pages, flush the dirty pages */
  public void close()
  {
    try
    {
      // Flush failures are swallowed so that close always drops its page references.
      flush();
    }
    catch (Exception e) { }

    recent    = null;
    lastPage  = null;
    firstPage = null;

    // Setting -1 marks the count as unknown, so the next getRecordCount recomputes it from the
    // pages.
    recordCount = -1;
  }

////////////////////////////////////////////////////////////////
// Record Operations
////////////////////////////////////////////////////////////////

  /** Returns the number of records in the history. */
  public int computeRecordCount()
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      // An empty ring has no first or last page to ask, so it counts as zero.
      int pageCount = header.getPageCount();
      if (pageCount == 0)
      {
        recordCount = 0;
        return recordCount;
      }
      int middlePages = 0;
      // Pages strictly between first and last are full. For a wrapped ring with pageCount 10,
      // first 7 and last 2, middlePages = 10 - 7 - 1 + 2 = 4 (pages 8, 9, 0 and 1).
      if (firstPage.index < lastPage.index)
        middlePages = lastPage.index - firstPage.index - 1;
      else if (lastPage.index < firstPage.index)
        middlePages = pageCount - firstPage.index - 1 + lastPage.index;
      int recsPerPage = header.getRecordsPerPage();
      recordCount = middlePages * recsPerPage;
      recordCount += firstPage.getRecordCount();
      // When first and last are the same page, its records must be counted only once.
      if (firstPage != lastPage)
        recordCount += lastPage.getRecordCount();
      return recordCount;
    }
  }

  /** Returns the number of records in the history. */
  public int getRecordCount()
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      // The cached count is kept current by append and by the trim in open, so the page scan runs
      // only when the count is -1.
      if (recordCount != -1)
        return recordCount;
      else
        return computeRecordCount();
    }
  }

  public BAbsTime getFirstTimestamp()
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      // An empty first page yields BAbsTime.NULL rather than reading a slot that is not there.
      if (firstPage.getRecordCount() == 0) return BAbsTime.NULL;
      return firstPage.readTimestamp(firstPage.getFirstIndex());
    }
  }

  public BAbsTime getLastTimestamp()
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      if (lastPage.getRecordCount() == 0) return BAbsTime.NULL;
      return lastPage.readTimestamp(lastPage.getLastIndex());
    }
  }

  public BHistoryRecord getLastRecord()
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      if (lastPage.getRecordCount() == 0) return null;
      // this HistoryRecord is not reused
      BHistoryRecord rec = (BHistoryRecord)table.getConfig().getRecordType().getInstance();
      lastPage.read(lastPage.getLastIndex(), rec);
      return rec;
    }
  }

  public void append(BHistoryRecord newRecord)
    throws IOException, HistoryException
  {
    synchronized (table.getTableLock())
    {
      // A full last page starts a new page through nextLast, which may overwrite the oldest page.
      // A second failure means the record cannot fit even an empty page.
      if (!lastPage.append(newRecord)) { nextLast(); if (!lastPage.append(newRecord)) throw new IOException("Cannot append record."); }
      recordCount++;
      totalRecordAppends++;

      // When capacity is exceeded, the oldest records are dropped from the first page. When
      // trimFromStart returns 0, the first page moves on to the next page and the header is saved.
      if (recordCount > capacity)
      {
        if (firstPage.trimFromStart(recordCount - capacity) == 0)
        {
          nextFirst();
          writeHeader();
        }
        recordCount = capacity;
      }
    }
  }

  public void update(BHistoryRecord oldRecord, BHistoryRecord newRecord)
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      BAbsTime t = newRecord.getTimestamp();
      // The record to replace is located by the new record's timestamp, which must exactly match a
      // stored one.
      RecordSpec spec = findRecord(t, EQUAL);
      if (spec == null)
        throw new IOException("Record not found with timestamp " + t + ".");
      // The record is first read into oldRecord when one is given, so the caller gets the value it
      // replaced.
      if (oldRecord != null)
        spec.getRecord(oldRecord);
      spec.setRecord(newRecord);
    }
  }

////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////

  public Cursor<BHistoryRecord> query(BAbsTime startTime, BAbsTime endTime)
    throws IOException, HistoryException
  {
    synchronized (table.getTableLock())
    {
      BHistoryRecord rec = table.getConfig().makeRecord(table.getVersion());

      // With no records, no search is done and an empty cursor is returned without boundary
      // records.
      if (table.getRecordCount() == 0)
      {
        return new EmptyHistoryCursor(table.getConfig(), rec, null);
      }

      BHistoryRecord beforeStartRec = null;
      BHistoryRecord afterEndRec = null;

      // starting record is the one equal or immediately after the record specified
      RecordSpec startRec;

      if (startTime != null && !startTime.isNull())
      {
        // startRec is null when no record is at or after startTime.
        startRec = findRecord(startTime, EQUAL_OR_AFTER);

        try
        {
          // find the record immediately prior to start
          RecordSpec beforeStartRecSpec = findRecord(startTime.subtract(ONE_MILLI), EQUAL_OR_BEFORE);
          if (beforeStartRecSpec != null)
            beforeStartRec = beforeStartRecSpec.getRecord((BHistoryRecord)rec.newCopy());
        }
        catch (Exception ignore)
        {
          if (BHistoryService.logger.isLoggable(Level.FINE))
            BHistoryService.logger.log(Level.FINE, "Error computing record prior to requested query for history '" +
              table.getConfig().getId() + "' with query start time " + startTime + ". Skipping prior record computation.", ignore);
        }
      }
      else // startTime is null
      {
        // A null or NULL start means the query begins at the oldest record.
        startRec = new RecordSpec(this, firstPage.index, firstPage.getFirstIndex());
      }

      // ending record is the one equal or immediately before the record specified
      RecordSpec endRec;

      if (endTime != null && !endTime.isNull())
      {
        // endRec is null when no record is at or before endTime. The search one millisecond later
        // finds the first record past the range.
        endRec = findRecord(endTime, EQUAL_OR_BEFORE);

        try
        {
          RecordSpec afterEndRecSpec = findRecord(endTime.add(ONE_MILLI), EQUAL_OR_AFTER);
          if (afterEndRecSpec != null)
            afterEndRec = afterEndRecSpec.getRecord((BHistoryRecord)rec.newCopy());
        }
        catch (Exception ignore)
        {
          if (BHistoryService.logger.isLoggable(Level.FINE))
            BHistoryService.logger.log(Level.FINE, "Error computing record after requested query for history '" +
              table.getConfig().getId() + "' with query end time " + endTime + ". Skipping post record computation.", ignore);
        }
      }
      else // endTime is null
      {
        // A null or NULL end means the query runs to the newest record.
        endRec = new RecordSpec(this, lastPage.index, lastPage.getLastIndex());
      }

      // context carrying the boundary records for the cursor
      BasicContext cx = null;
      if (beforeStartRec != null || afterEndRec != null)
      {
        try
        {
          // The boundary records go to the cursor as context facets. When making that context
          // fails, cx stays null and the cursor gets no boundaries.
          cx = new BasicContext((Context)null, HistoryCursor.makeBoundaryRecordFacets(beforeStartRec, afterEndRec));
        }
        catch (Exception ignore)
        {
          if (BHistoryService.logger.isLoggable(Level.FINE))
            BHistoryService.logger.log(Level.FINE, "Error creating context for query cursor for history '" +
              table.getConfig().getId() + "' with query start time " + startTime + " and end time " + endTime + ".", ignore);
        }
      }

      if (startRec == null && endRec == null)
      {
        return new EmptyHistoryCursor(table.getConfig(), rec, cx);
      }

      if (startRec != null && endRec != null)
      {
        // query start time is after the end time
        if (startRec.getTimestamp().isAfter(endRec.getTimestamp()))
        {
          return new EmptyHistoryCursor(table.getConfig(), rec, cx);
        }
      }

      // One of the specs may still be null here, and it is passed to the cursor as it is.
      return new PageHistoryCursor(table.getConfig(), rec, startRec, endRec, cx);
    }
  }

  public Cursor<BHistoryRecord> queryDesc(BAbsTime startTime, BAbsTime endTime)
    throws IOException, HistoryException
  {
    synchronized (table.getTableLock())
    {
      // The search steps match query. Only the record factory call, the log text and the order in
      // which the results go to the cursor differ.
      BHistoryRecord rec = table.getConfig().makeRecord();

      if (table.getRecordCount() == 0)
      {
        return new EmptyHistoryCursor(table.getConfig(), rec, null);
      }

      BHistoryRecord beforeStartRec = null;
      BHistoryRecord afterEndRec = null;

      // ending record is the one equal or immediately after the record specified
      RecordSpec startRec;

      if (startTime != null && !startTime.isNull())
      {
        startRec = findRecord(startTime, EQUAL_OR_AFTER);

        try
        {
          // find the record immediately prior to start
          RecordSpec beforeStartRecSpec = findRecord(startTime.subtract(ONE_MILLI), EQUAL_OR_BEFORE);
          if (beforeStartRecSpec != null)
            beforeStartRec = beforeStartRecSpec.getRecord((BHistoryRecord)rec.newCopy());
        }
        catch (Exception ignore)
        {
          if (BHistoryService.logger.isLoggable(Level.FINE))
            BHistoryService.logger.log(Level.FINE, "Error computing record prior to requested queryDesc for history '" +
              table.getConfig().getId() + "' with query start time " + startTime + ". Skipping prior record computation.", ignore);
        }
      }
      else // startTime is null
      {
        startRec = new RecordSpec(this, firstPage.index, firstPage.getFirstIndex());
      }

      // starting record is the one equal or immediately before the record specified
      RecordSpec endRec;

      if (endTime != null && !endTime.isNull())
      {
        endRec = findRecord(endTime, EQUAL_OR_BEFORE);

        try
        {
          RecordSpec afterEndRecSpec = findRecord(endTime.add(ONE_MILLI), EQUAL_OR_AFTER);
          if (afterEndRecSpec != null)
            afterEndRec = afterEndRecSpec.getRecord((BHistoryRecord)rec.newCopy());
        }
        catch (Exception ignore)
        {
          if (BHistoryService.logger.isLoggable(Level.FINE))
            BHistoryService.logger.log(Level.FINE, "Error computing record after requested queryDesc for history '" +
              table.getConfig().getId() + "' with query end time " + endTime + ". Skipping post record computation.", ignore);
        }
      }
      else // endTime is null
      {
        endRec = new RecordSpec(this, lastPage.index, lastPage.getLastIndex());
      }

      // context carrying the boundary records for the cursor
      BasicContext cx = null;
      if (beforeStartRec != null || afterEndRec != null)
      {
        try
        {
          // note use of descending order
          cx = new BasicContext((Context)null, HistoryCursor.makeBoundaryRecordFacets(afterEndRec, beforeStartRec));
        }
        catch (Exception ignore)
        {
          if (BHistoryService.logger.isLoggable(Level.FINE))
            BHistoryService.logger.log(Level.FINE, "Error creating context for queryDesc cursor for history '" +
              table.getConfig().getId() + "' with query start time " + startTime + " and end time " + endTime + ".", ignore);
        }
      }

      if (startRec == null && endRec == null)
      {
        return new EmptyHistoryCursor(table.getConfig(), rec, cx);
      }

      if (startRec != null && endRec != null)
      {
        // query start time is after the end time
        if (startRec.getTimestamp().isAfter(endRec.getTimestamp()))
        {
          return new EmptyHistoryCursor(table.getConfig(), rec, cx);
        }
      }

      // NOTE: reverse order of start and end rec vis-a-vis prior
      return new PageHistoryDescendingCursor(table.getConfig(), rec, endRec, startRec, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Record Navigation
////////////////////////////////////////////////////////////////

  /**
   * Find the record matching the timestamp according to searchType:
   * equal or after, equal or before, or equal.
   */
  public RecordSpec findRecord(BAbsTime key, int searchType)
    throws IOException
  {
    // The labelled block lets the EQUAL search leave the loop and reach the shared null return
    // after the lock is released.
    GUARD:
    synchronized (table.getTableLock())
    {

      RecordSpec hiSpec = null;
      RecordSpec iSpec = null;
      RecordSpec loSpec = null;

      boolean movedLo = true;
      boolean movedHi = true;

      BAbsTime ts = null;

      // The search runs on logical indices 0..count-1 and assumes that timestamps rise with the
      // index.
      int count = getRecordCount(); // recordCount
      if (count == 0) return null;

      int firstIndex = 0;
      int lastIndex = count-1;

      int lo = firstIndex;
      int hi = lastIndex;

      // if one rec, don't bother searching, return that record
      if (count == 1)
      {
        // With one record, lo == hi, so the loop's lo == hi-1 end test would never be met. That
        // record is decided on its own here.
        RecordSpec temp = getRecordSpec(null, lo);
        ts = temp.getTimestamp();
        int cmp = key.compareTo(ts);
        if (cmp == 0)
          return temp;
        else
        if (cmp < 0)
        {
          if (searchType == EQUAL_OR_AFTER)
            return temp; // return rec
          else
            return null;
        }
        else // cmp > 0
        {
          if (searchType == EQUAL_OR_BEFORE)
            return temp; // return rec
          else
            return null;
        }
      } // only one record

      // else more than one record ...

      while (true)
      {
        // The boundary timestamps are read again only after a bound has moved, and an exact match
        // at either bound ends the search.
        if (movedLo)
        {
          movedLo = false;
          loSpec = getRecordSpec(loSpec, lo);
          ts = loSpec.getTimestamp();
          if (key.equals(ts)) return loSpec;
        }

        if (movedHi)
        {
          movedHi = false;
          hiSpec = getRecordSpec(hiSpec, hi);
          ts = hiSpec.getTimestamp();
          if (key.equals(ts)) return hiSpec;
        }

        // Adjacent bounds end the search. For example, with 5 records and a key between records 1
        // and 2: lo 0, hi 4; i 2 with key smaller moves hi to 2; i 1 with key larger moves lo to
        // 1. Then AFTER returns record 2, BEFORE returns record 1, and EQUAL returns null.
        if (lo == hi-1)
        {
          // key probably does not match any record

          // before first element
          if (lo == firstIndex)
          {
            // The key can be below lo only when lo never moved from the oldest record. In that
            // case only an AFTER search has an answer.
            loSpec = getRecordSpec(loSpec, lo);
            ts = loSpec.getTimestamp();
            if (key.compareTo(ts) < 0)
            {
              if (searchType == EQUAL_OR_AFTER)
                return loSpec;
              else
                return null;
            }
          }

          // after last element
          if (hi == lastIndex)
          {
            // The key can be above hi only when hi is still the newest record. In that case only a
            // BEFORE search has an answer.
            hiSpec = getRecordSpec(hiSpec, hi);
            ts = hiSpec.getTimestamp();
            if (key.compareTo(ts) > 0)
            {
              if (searchType == EQUAL_OR_BEFORE)
                return hiSpec;
              else
                return null;
            }
          }

          // else key falls between lo and hi, return accordingly

          if (searchType == EQUAL_OR_AFTER)
            return hiSpec;
          else
          if (searchType == EQUAL_OR_BEFORE)
            return loSpec;

          // must have searchType == EQUAL ...

          break GUARD;
        }

        // The midpoint is copied into the bound it replaces, and the moved flag makes that bound's
        // timestamp be read again on the next pass.
        int i = (hi+lo)/2;
        iSpec = getRecordSpec(iSpec, i);
        ts = iSpec.getTimestamp();

        int cmp = key.compareTo(ts);
        if (cmp < 0)
        {
          hi = i;
          hiSpec.copyFrom(iSpec);
          movedHi = true;
        }
        else
        if (cmp > 0)
        {
          lo = i;
          loSpec.copyFrom(iSpec);
          movedLo = true;
        }
        else
        {
          return iSpec;
        }
      }
    } // GUARD ...

    return null;
  }

  /**
   * Return the first record index in the history.
   */
  public int getFirstRecordIndex()
  {
    synchronized (table.getTableLock())
    {
      // This is an offset within the first page, not a ring-wide position.
      return firstPage.getFirstIndex();
    }
  }

  /**
   * Return the last record index in the history.
   */
  public int getLastRecordIndex()
  {
    synchronized (table.getTableLock())
    {
      int pageCount = header.getPageCount();
      int recsPerPage = header.getRecordsPerPage();
      // The result is physical: page index times records per page plus the offset within the page,
      // the same form that getTimestamp takes.
      return lastPage.index * recsPerPage + lastPage.getLastIndex();
    }
  }

  public RecordSpec getRecordSpec(RecordSpec spec, int recIndex)
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      // A given spec is reused so that the search loop does not create a new object on each step.
      if (spec == null) spec = new RecordSpec(this);

      int firstCount = firstPage.getRecordCount();

      // Logical index 0 is the first page's oldest slot, which may not be slot 0 after trimming.
      if (recIndex < firstCount)
      {
        // easy case ...
        spec.set(firstPage.index, firstPage.getFirstIndex() + recIndex);
      }
      else
      {
        // compute the page and the offset within that page
        int recsPerPage = header.getRecordsPerPage();
        // Pages after the first are assumed to be full from slot 0. With the first page at 7
        // holding 30 records, 100 per page and 10 max pages, index 250 gives 220 past the first
        // page, logical page 3, slot 20, and page 10 % 10 = 0.
        int logicalPageIndex = 1 + (recIndex - firstCount) / recsPerPage;
        int pageRecIndex = (recIndex - firstCount) - (logicalPageIndex-1)*recsPerPage;

        int pageIndex = firstPage.index + logicalPageIndex;
        pageIndex %= header.getMaxPages();

        spec.set(pageIndex, pageRecIndex);
      }

      return spec;
    }
  }

  public BAbsTime getTimestamp(int recIndex)
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      int recsPerPage = header.getRecordsPerPage();
      // recIndex here is physical (page times records per page plus slot), not the logical index
      // used by getRecordSpec.
      int pageIndex = recIndex / recsPerPage;
      int pageRecIndex = recIndex - pageIndex*recsPerPage;
      Page p = getPage(pageIndex);
      return p.readTimestamp(pageRecIndex);
    }
  }

////////////////////////////////////////////////////////////////
// Helper Methods
////////////////////////////////////////////////////////////////

  int nextPage(int pageIndex)
  {
    synchronized (table.getTableLock())
    {
      // -1 marks the end of the ring, and the caller must stop walking there.
      if (pageIndex == header.getLastPage()) return -1;
      return header.next(pageIndex);
    }
  }

  int previousPage(int pageIndex)
  {
    synchronized (table.getTableLock())
    {
      // -1 marks the start of the ring, and open relies on it to keep a lone empty page.
      if (pageIndex == header.getFirstPage()) return -1;
      return header.previous(pageIndex);
    }
  }

  Page getPage(int index)
    throws IOException
  {
    synchronized (table.getTableLock())
    {
      // -1 from nextPage or previousPage passes through as null.
      if (index == -1) return null;

      if (index == firstPage.index)
      { firstPageHits++; return firstPage; }

      if (index == lastPage.index)
      { lastPageHits++; return lastPage; }

      if (recent != null && index == recent.index)
      { recentPageHits++; return recent; }

      // On a miss the new page replaces the recent one, and the old recent page is written first
      // if dirty so its changes survive.
      pageMisses++;
      Page p = readPage(index);
      writePage(recent);
      recent = p;
      return p;
    }
  }

  int firstPage() { return firstPage.index; }
  int lastPage()  { return lastPage.index;  }
  int pageCount() { return header.getPageCount();   }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  private Header readHeader(Header header)
    throws IOException
  {
    if (header == null)
      header = new Header();
    table.seek(0L);
    header.read(table.in());
    return header;
  }

  private Page readPage(int index)
    throws IOException
  {
    int pageSize = header.getPageSize();

    // Page offsets are computed in long arithmetic so that large files do not overflow int.
    long ofs = 64L + (long)pageSize * (long)index;
    table.seek(ofs);
    Page p = new Page(index, pageSize, recordSize);
    p.read(table.in());

    return p;
  }

  private void nextFirst()
    throws IOException
  {
    // The oldest page is dropped by moving the first pointer. A cached Page is reused when it
    // matches, so one page never has two live copies.
    int newFirst = header.getNextFirstPage();
    header.setFirstPage(newFirst);
    if (newFirst == lastPage.index)
      firstPage = lastPage;
    else
    if (recent != null && newFirst == recent.index)
    {
      firstPage = recent;
      // recent is cleared because that page is now held as firstPage, and keeping both would flush
      // it twice.
      recent = null;
    }
    else
      firstPage = readPage(newFirst);
  }

  private void nextLast()
    throws IOException
  {
    // The current last page is saved before a fresh empty Page object replaces it. A null
    // lastPage, as in create, is skipped.
    writePage(lastPage);

    int pageSize = header.getPageSize();
    int newLast = header.getNextLastPage();
    // The ring is full when the next slot is the first page. The oldest page is released first,
    // and then a blank page is written over it.
    if (newLast == header.getFirstPage())
    {
      nextFirst();
      writeHeader();
      lastPage = new Page(newLast, pageSize, header.getRecordSize());
      writePage(lastPage);
      header.setLastPage(newLast);
      writeHeader();
    }
    else
    {
      // The reused slot may be the cached recent page, whose stale contents must not be flushed
      // over the new blank page.
      if (recent != null && newLast == recent.index)
        recent = null;

      lastPage = new Page(newLast, pageSize, header.getRecordSize());
      writePage(lastPage);
      header.setLastPage(newLast);
      // The first page of a new file is both first and last, at index 0.
      if (header.getPageCount() == 0)
      {
        firstPage = lastPage;
        header.setFirstPage(0);
      }

      // Using the slot just past the current count means the file grows by one page.
      if (newLast == header.getPageCount())
      {
        header.incrementPageCount();
      }
      writeHeader();
    }
  }

  private boolean writeHeader()
    throws IOException
  {
    // A clean header is not written again, and headerWriteCount counts only real writes.
    if (!header.isDirty()) return false;
    table.seek(0L);
    header.write(table.out());
    headerWriteCount++;
    return true;
  }

  private boolean writePage(Page page)
    throws IOException
  {
    // Null and clean pages are skipped, and the false result lets flush report whether anything
    // was written.
    if (page == null || !page.isDirty())
      return false;

    long ofs = 64L + header.getPageSize() * (long)page.index;
    table.seek(ofs);
    page.write(table.out());
    pageWriteCount++;
    return true;
  }

////////////////////////////////////////////////////////////////
// Dump/Spy
////////////////////////////////////////////////////////////////

  public void dump(PrintWriter out)
    throws IOException
  {
    out.println("\n\n=== " + table.getConfig().getId() + " ===");
    synchronized (table.getTableLock())
    {
      int first = header.getFirstPage();
      int last = header.getLastPage();
      int pageCount = header.getPageCount();
      BHistoryConfig config = table.getConfig();
      BHistoryRecord rec = config.makeRecord();

      out.println("---------- Header ----------");
      header.dump(out);
      out.println("----------------------------");
      for(int i = 0; i < pageCount; i++)
      {
        out.print(i); out.print(": ");

        // Fetching each page through getPage can replace the recent page and write the evicted
        // one.
        Page p = getPage(i); // force cached pages to read

        boolean sp = false;
        if (i == first) { sp = true; out.print("[first]"); }
        if (i == last)  { sp = true; out.print("[last]" ); }
        if (recent != null && i == recent.index) { sp = true; out.print("[recent]"); }

        if (sp) out.print(" ");

        // For a ring that has not wrapped, pages outside first..last are unused. For a wrapped
        // ring, the unused pages lie strictly between last and first.
        if (first < last)
        {
          if ((i < first) || (i > last))
            out.print("[unused] ");
        }
        else
        if (i > last && i < first)
          out.print("[unused] ");

        out.print(p.getRecordCount()); out.print(" records");

        if (p.getRecordCount() != 0)
        {
          out.print(' ');
          p.read(p.getFirstIndex(), rec);
          out.print(p.getFirstIndex() + ": " + rec);
          out.print(" - ");
          p.read(p.getLastIndex(), rec);
          out.print(p.getLastIndex() + ": " + rec);
        }

        out.println();
      }

      out.flush();
    }
  }

  public void spy(SpyWriter out)
    throws IOException
  {
    out.startProps();

    out.trTitle(table.getConfig().getId().getHistoryDisplayName(), 2);

    out.prop("pageSize",   header.getPageSize());
    out.prop("recordSize", recordSize);
    out.prop("capacity",   capacity);

    out.prop("firstPage",  header.getFirstPage());
    out.prop("lastPage",   header.getLastPage());
    // This may show -1 when the count has not been computed since close.
    out.prop("recordCount", recordCount);

    out.prop("record appends", totalRecordAppends);

    out.prop("header writes",  headerWriteCount);
    out.prop("page writes",    pageWriteCount);

    out.prop("first page hits",  firstPageHits);
    out.prop("last page hits",   lastPageHits);
    out.prop("recent page hits", recentPageHits);
    out.prop("pages misses",     pageMisses);

    out.endProps();
  }

  public int getPageWriteCount()    { return pageWriteCount;    }
  public int getHeaderWriteCount()  { return headerWriteCount;  }
  public int getTotalRecordAppends() { return totalRecordAppends; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BRelTime ONE_MILLI = BRelTime.make(1L);
  /**
   * Search modes for findRecord. EQUAL returns null unless a stored timestamp matches exactly.
   */
  private static final int EQUAL_OR_AFTER  = 0;
  private static final int EQUAL_OR_BEFORE = 1;
  private static final int EQUAL = 2;

  private BFileHistoryTable table;

  /**
   * This is the in-memory copy of the file header and is written back by writeHeader when dirty.
   */
  private Header header;  // cached header

  private int recordSize;
  /**
   * -1 means unknown. After it is computed, append keeps it current and caps it at capacity.
   */
  private int recordCount = -1;
  private int capacity;

  private Page firstPage;
  private Page lastPage;
  /**
   * This caches the most recently fetched page that is neither first nor last, and it is null when
   * no such page is loaded.
   */
  private Page recent;

  // statistics shown by spy
  private int pageWriteCount;
  private int headerWriteCount;
  private int totalRecordAppends;
  private int firstPageHits;
  private int lastPageHits;
  private int pageMisses;
  private int recentPageHits;

}
