/*
 * Stores history records in fixed-size pages that follow a header at offset zero of the table's
 * RandomAccess. Records are appended to a last page, and when the capacity policy rolls, pages are
 * reused in circular order, so the first page may sit at a higher index than the last. The first
 * and last pages stay cached, and pages changed by update are held in a five-slot dirty cache.
 * readPage hands out these cached instances so every change lands on one object, and flush writes
 * them and then the header. Timestamp lookups binary-search pages by their first record, then
 * blocks within the chosen page, and the cursors walk pages onward from the RecordSpec that is
 * returned.
 */
package com.tridium.history.file.recstore;

import com.tridium.history.EmptyHistoryCursor;
import com.tridium.history.file.BFileHistoryTable;
import com.tridium.history.io.RandomAccess;

import java.io.IOException;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.history.HistoryException;
import javax.baja.history.ITruncatable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BTypeSpec;

/**
 * RecordStore manages a set of pages which hold variable format records.
 * RecordStore has all the API to store, retrieve and find records in pages.
 * It also deals with system-specifics such as physical page and block sizes,
 * circular buffering of pages, and physical block storage format.  Its like
 * an OODBMS storage engine for ordered records, except all the indexing magic
 * is done with binary search.
 * <p>
 * A record store uses a RandomAccess object to do its IO.
 * A record store always starts at position zero in the RandomAccess object.
 * Each record store uses a header to store all it's global state.
 * A record store manages pages using the Page object.  See Page for
 * details on the basic record storage format of a raw page.
 */
public class RecordStore
{

  ///////////////////////////////////////////////////////////////
  // Public Configuration
  ///////////////////////////////////////////////////////////////
  
  public static final int EQUAL_OR_AFTER = 0;
  /**
   * With EQUAL_OR_BEFORE, findRecord returns the nearest earlier record when no timestamp matches,
   * and null when the time is before the first stored record.
   */
  public static final int EQUAL_OR_BEFORE = 1;
  /**
   * With EQUAL, a time before the first stored record yields null; the other searches aim for an
   * exact timestamp match.
   */
  public static final int EQUAL = 2;

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public RecordStore(BHistoryConfig config, BFileHistoryTable table, int version) throws IOException
  {
    this.config = config;
    this.table = table;
    this.version = version;
    // Opens an existing store, and an empty backing file is rejected rather than initialised,
    // unlike the constructor that also takes block sizes.
    if(table.getAccess().length() == 0L)
      throw new IOException("Invalid or corrupt record store.");
    open();
  }

  public RecordStore(BHistoryConfig config, BFileHistoryTable table,
                     int blockSize, int pageBlocks, int version) throws IOException
  {
    this.config = config;
    this.table = table;
    this.version = version;
    // A zero-length file gets a fresh header built from the given block size and blocks per page;
    // otherwise those two arguments are ignored and the stored header's values are used.
    if(table.getAccess().length() == 0L)
      create(blockSize, pageBlocks);
    else
      open();
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  public RecordStoreHeader getHeader() { synchronized(table.getTableLock()) {return header; }}
  public int getRecordCount() { synchronized(table.getTableLock()) { return header.getRecordCount(); } }
  /**
   * Pages are counted from the file length after the header, so integer division drops a partly
   * written trailing page; e.g. header 512, length 8704 and page size 4096 give (8704-512)/4096 =
   * 2.
   */
  public int getPageCount() throws IOException { synchronized(table.getTableLock()) { return (int)((table.getAccess().length() - header.getSize()) / pageSize); }}
  public int getPageSize()  { synchronized(table.getTableLock()) { return pageSize; }}
  public int getBlockSize() { synchronized(table.getTableLock()) { return header.getBlockSize(); }}

  /**
   * Record layout version passed to config.makeRecord, so cursors build records matching the
   * stored format.
   */
  int getVersion() { return version; }

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  protected void create(int blockSize, int pageBlocks) throws IOException
  {
    // Writes only the header, so firstPage and lastPage stay null until the first append calls
    // newLastPage.
    synchronized(table.getTableLock())
    {
      RandomAccess io = table.getAccess();
      io.seek(0L);
      // pageSize is the on-disk stride between pages, and pageCapacity is the largest serialized
      // record that append and update accept; both derive from the same block size and block
      // count.
      pageSize = Page.computePageSize(blockSize, pageBlocks);
      pageCapacity = Page.computeCapacity(blockSize, pageBlocks);
      header = new RecordStoreHeader(blockSize, pageBlocks);
      header.write(io);
      headerWriteCount++;
      writeBuffer = new ByteBuffer(blockSize);
      updateReader = new ReadBlock(blockSize);
    }
  }

  protected void open() throws IOException
  {
    synchronized(table.getTableLock())
    {
      RandomAccess io = table.getAccess();
      // The header is read from offset zero and supplies the block size, the blocks per page and
      // the first and last page indexes.
      io.seek(0L);
      header = new RecordStoreHeader();
      header.read(io);
      pageSize = Page.computePageSize(header.getBlockSize(), header.getPageBlocks());
      pageCapacity = Page.computeCapacity(header.getBlockSize(), header.getPageBlocks());

      writeBuffer = new ByteBuffer(header.getBlockSize());

      int firstIndex = header.getFirstPage();
      int lastIndex = header.getLastPage();
      // A page index of -1 means no page has been allocated yet.
      if (firstIndex != -1)
        firstPage = readPage(firstIndex);
      else firstPage = null;
      // When first and last share an index, one Page object serves both, so appends and trims
      // never work on two diverging copies of the same page.
      if (lastIndex != -1)
        if (lastIndex == firstPage.index) lastPage = firstPage;
        else lastPage = readPage(lastIndex);
      else lastPage = null;
      updateReader = new ReadBlock(header.getBlockSize());
    }
  }

  ///////////////////////////////////////////////////////////////
  // Flush
  ///////////////////////////////////////////////////////////////

  /**
   * Flush all the cache data to disk.
   * @return true if anything was written
   */
  public boolean flush() throws IOException
  {
    synchronized(table.getTableLock())
    {
      boolean mod = false;
      if(firstPage!=null)
        mod = writePage(firstPage) || mod;
      if(lastPage!=null)
        mod = writePage(lastPage) || mod;
      if (dirtyPages != null)
      {
        for (int i = 0; i < DIRTY_CACHE_SIZE; i++)
        {
          Page p = dirtyPages[i];
          if (p != null)
          {
            mod = writePage(p) || mod;
          }
        }
        // The dirty cache is dropped once written, so later updates to middle pages start a new
        // cache.
        dirtyPages = null;
        oldestDirtyPageIndex = 0;
      }
      // The header is written after the pages whose indexes and counts it records.
      if(header.isDirty())
      {
        RandomAccess io = table.getAccess();
        mod = true;
        io.seek(0L);
        header.write(io);
        headerWriteCount++;
      }
      return mod;
    }
  }

  ///////////////////////////////////////////////////////////////
  // Append
  ///////////////////////////////////////////////////////////////

  /**
   * Append a record by writing it into the last page.
   * If no last page is set, then automatically allocate the next
   * page index within the store, expanding the store as necessary.
   * When the capacity is by record count and the full policy rolls,
   * the oldest records are trimmed once the maximum is exceeded.
   * The store is not checked for validity.
   */
  public void append(BHistoryRecord rec) throws IOException
  {
    synchronized(table.getTableLock()) {
      BCapacity capacity = config.getCapacity();
      boolean roll = false;
      int maxRecords = Integer.MAX_VALUE;
      if(capacity.isByRecordCount())
      {
        BFullPolicy fullPolicy = config.getFullPolicy();
        maxRecords = capacity.getMaxRecords();
        // With the stop policy a full store silently drops the record; e.g. with max 100 and 100
        // stored, append returns without writing.
        if (fullPolicy == BFullPolicy.stop)
        {
          if (header.getRecordCount() >= maxRecords) return;
        }
        else
          roll = true;
      }
      // Counted before serialization, so a record rejected below for overflow is still counted.
      totalRecordAppends++;
      writeBuffer.reset();
      rec.write(writeBuffer);
      // A record larger than a page is stored only if it can truncate itself to pageCapacity,
      // after which it is serialized again.
      if (writeBuffer.getLength() > pageCapacity)
      {
        if (!(rec instanceof ITruncatable)
            || !(((ITruncatable) rec).truncate(pageCapacity))) { throw new IOException(
            "Page overflow: " + writeBuffer.getLength() + " > " + pageCapacity); }
        writeBuffer.reset();
        rec.write(writeBuffer);
      }
      // getWritePage may start a new last page, which in roll mode can clear an old page and lower
      // the record count before this record is counted.
      Page page = getWritePage(writeBuffer.getLength(), roll);
      page.appendRecord(writeBuffer.getBytes(), 0, writeBuffer.getLength());
      //Don't write the page unless we need to allocate a new one!
      header.incrementRecordCount();
      if (roll)
      {
        // One oldest record is trimmed per pass until the count is back at the maximum; e.g. with
        // max 100, this append makes 101, so one record is trimmed.
        while(header.getRecordCount()>maxRecords)
        {
          firstPage.trimFromStart();
          header.decrementRecordCount();
          // An emptied first page is flushed, the next page becomes first, and the second flush
          // persists the new first index in the header.
          if (firstPage.isEmpty())
          {
            flush();
            firstPage = firstPage.nextPage();
            header.setFirstPage(firstPage.index);
            flush();
          }
        }
      }
    }
  }

  public void update(BHistoryRecord oldRecord, BHistoryRecord newRecord) throws IOException
  {
    synchronized(table.getTableLock()) {
      // The stored record is located by the new record's timestamp, so the new record must carry
      // the timestamp of the one it replaces; only an exact match is accepted.
      RecordSpec spec = findRecord(newRecord.getTimestamp(), EQUAL);
      if(spec == null)
        throw new IOException("Record not found with timestamp "+newRecord.getTimestamp()+".");
      if(oldRecord != null) {
        // When oldRecord is given, it receives the stored contents before they are overwritten.
        updateReader.init(spec.page, spec.block);
        oldRecord.read(updateReader);
      }
      writeBuffer.reset();
      newRecord.write(writeBuffer);
      // Unlike append, no truncation is attempted here.
      if(writeBuffer.getLength() > pageCapacity)
        throw new IOException("Page overflow: "+writeBuffer.getLength()+" > "+pageCapacity);

      Page p = spec.page;
      p.updateRecord(spec.block, writeBuffer.getBytes(), 0, writeBuffer.getLength());
      // First and last pages are written by flush anyway, so only other pages need tracking.
      if(!(p == lastPage || p == firstPage)) {
        // keep modified middle pages in a small cache, evicting the oldest when full
        if (dirtyPages == null)
        {
          dirtyPages = new Page[DIRTY_CACHE_SIZE];
          oldestDirtyPageIndex = 0;
          dirtyPages[oldestDirtyPageIndex] = p;
        } else {
          // A free slot takes the page without any disk write.
          for (int i = 0; i < DIRTY_CACHE_SIZE; i++)
          {
            if (dirtyPages[i] == null)
            {
              dirtyPages[i] = p;
              return;
            }
          }
          // With all five slots taken, the page at oldestDirtyPageIndex is written out and
          // replaced, and the index moves round-robin; e.g. after evicting slot 4, the next
          // eviction goes to slot 0.
          writePage(dirtyPages[oldestDirtyPageIndex]);
          dirtyPages[oldestDirtyPageIndex] = p;
          oldestDirtyPageIndex++;
          if (oldestDirtyPageIndex == DIRTY_CACHE_SIZE) oldestDirtyPageIndex=0;
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////
  // Queries
  ///////////////////////////////////////////////////////////////

  public HistoryCursor scan() throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0 || firstPage == null)
        return new EmptyHistoryCursor(config, config.makeRecord(), null);
      // The cursor starts at the first record of firstPage and has no end time.
      return new RecordStoreCursor(this, config, new RecordSpec(this, firstPage, firstPage.getFirst()), null, null);
    }
  }

  public HistoryCursor query(BAbsTime startTime, BAbsTime endTime) throws IOException, HistoryException
  {
    synchronized(table.getTableLock())
    {
      if(header.getRecordCount() == 0 || firstPage == null)
        return new EmptyHistoryCursor(config, config.makeRecord(version), null);

      RecordSpec startRec = null;
      // An absent or null start time starts at the first stored record; otherwise at the first
      // record at or after startTime.
      if(startTime == null || startTime.isNull())
        startRec = new RecordSpec(this, firstPage, firstPage.getFirst());
      else
        startRec = findRecord(startTime, EQUAL_OR_AFTER);

      if(startRec == null)
        return new EmptyHistoryCursor(config, config.makeRecord(version), null);

      // A start record already past endTime means the range holds nothing.
      if(startRec != null && endTime != null && !endTime.isNull()
          && startRec.getTimestamp().isAfter(endTime))
        return new EmptyHistoryCursor(table.getConfig(), config.makeRecord(version), null);

      // RecordStoreCursor stops after the last record whose timestamp is not after endTime.
      return new RecordStoreCursor(this, config, startRec, endTime, null);
    }
  }

  public HistoryCursor queryDesc(BAbsTime startTime, BAbsTime endTime) throws IOException, HistoryException
  {
    synchronized(table.getTableLock())
    {
      if(header.getRecordCount() == 0 || firstPage == null)
        return new EmptyHistoryCursor(config, config.makeRecord(), null);

      RecordSpec endRect = null;
      // Without an end time, reading starts at the block just before lastPage's free position.
      if(endTime == null || endTime.isNull())
        endRect = new RecordSpec(this, lastPage, lastPage.getFree() -1);
      else
      endRect = findRecord(endTime, EQUAL_OR_BEFORE);

      if(endRect == null)
        return new EmptyHistoryCursor(config, config.makeRecord(), null);

      // startTime becomes the descending cursor's lower bound.
      if(endRect != null && startTime != null
          && endRect.getTimestamp().isBefore(startTime))
        return new EmptyHistoryCursor(table.getConfig(), config.makeRecord(), null);

      return new RecordStoreDescendingCursor(this, config, endRect, startTime, null);
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // First and Last
  ///////////////////////////////////////////////////////////////

  public BAbsTime getFirstTimestamp() throws IOException
  {
    synchronized(table.getTableLock())
    {
      // An empty store reports BAbsTime.NULL rather than reading a page.
      if (header.getRecordCount() == 0)
        return BAbsTime.NULL;
      RecordSpec spec = new RecordSpec(this, firstPage, firstPage.getFirst());
      return spec.getTimestamp();
    }
  }

  public BAbsTime getLastTimestamp() throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0)
        return BAbsTime.NULL;
      RecordSpec spec = new RecordSpec(this, lastPage, lastPage.getFree() -1);
      return spec.getTimestamp();
    }
  }
  
  /**
   * Reads the newest record by running a forward cursor one step from the last position; returns
   * null when the store is empty or the cursor yields nothing.
   */
  public BHistoryRecord getLastRecord() throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount() == 0)
        return null;
      RecordSpec spec = new RecordSpec(this, lastPage, lastPage.getFree() -1);
      RecordStoreCursor c = new RecordStoreCursor(this, config, spec, null, null);
      if (c.next())
        return (BHistoryRecord)c.get();
      else return null;
    }
  }

  ///////////////////////////////////////////////////////////////
  // Find
  ///////////////////////////////////////////////////////////////

  public RecordSpec findRecord(BAbsTime t, int searchMode) throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (header.getRecordCount()==0) return null;
      RecordSpec hiSpec = null;
      RecordSpec mSpec=new RecordSpec(this);
      RecordSpec loSpec=null;
      int pageCount = getPageCount();
      // The first records of the first and last pages are checked before any search, which settles
      // exact hits on them and times before the store.
      loSpec = new RecordSpec(this, firstPage, firstPage.getFirst());
      if (t.equals(loSpec.getTimestamp())) return loSpec;
      hiSpec = new RecordSpec(this, lastPage, lastPage.getFirst());
      if (t.equals(hiSpec.getTimestamp())) return hiSpec;

      // When t is earlier than every record, only EQUAL_OR_AFTER has an answer, the first record.
      if (t.isBefore(loSpec.getTimestamp()))
      {
        if (searchMode == EQUAL_OR_AFTER)
        {
          return loSpec;
        }
        else return null;
      }
      // A time later than the last page's first record means the target is on the last page.
      if (t.isAfter(hiSpec.getTimestamp()))
      {
        mSpec.copyFrom(hiSpec);
      }
      else
      {
        // binary search over pages by their first record
        deepSearchLoop:
        for (; ; )
        {
          // spec() picks the middle page between lo and hi in circular order and places mSpec on
          // its first record, and lo or hi is then narrowed by comparing t with that timestamp.
          mSpec = spec(mSpec, loSpec.page.index, hiSpec.page.index, pageCount);
          BAbsTime mid = mSpec.getTimestamp();
          if (t.equals(mid))
          {
            return mSpec;
          }
          if (t.isBefore(mid))
          {
            hiSpec.copyFrom(mSpec);
          }
          else
          {
            loSpec.copyFrom(mSpec);
          }
          // Bisection stops when the lo and hi pages are the same or neighbours; with neighbours,
          // t belongs on hi only if it is after hi's first record.
          int delta = pageDelta(loSpec.page.index, hiSpec.page.index, pageCount);
          if (delta < 2)
          {
            if (delta == 0)
            {
              mSpec.copyFrom(loSpec);
            }
            else
            {
              if (t.isAfter(hiSpec.getTimestamp()))
                mSpec.copyFrom(hiSpec);
              else mSpec.copyFrom(loSpec);
            }
            break deepSearchLoop;
          }
        }
      }
      // Within the chosen page, lo is its first record and hi is the block before its free
      // position.
      loSpec.copyFrom(mSpec);
      hiSpec.set(mSpec.page, mSpec.page.getFree() - 1);
      // For a page holding a single record, BEFORE takes it, and AFTER moves to the first record
      // of the next page, or returns null on the last page.
      if (loSpec.equals(hiSpec))
      {
        if (searchMode == EQUAL_OR_BEFORE)
        {
          return loSpec;
        }
        else if (searchMode == EQUAL_OR_AFTER)
        {
          if (hiSpec.page.index == header.getLastPage())
            return null;
          else
          {
            Page p = hiSpec.page.nextPage();
            hiSpec.set(p, p.getFirst());
            return hiSpec;
          }
        }
      } // Same page case
      if (t.equals(hiSpec.getTimestamp()))
      {
        return hiSpec;
      }
      else
      {
        // When t is after the page's last record, BEFORE takes that record, and AFTER moves to the
        // next page's first record or returns null on the last page.
        if (t.isAfter(hiSpec.getTimestamp()))
        {
          if (searchMode == EQUAL_OR_BEFORE)
            return hiSpec;
          else if (searchMode == EQUAL_OR_AFTER)
          {
            if (hiSpec.page.index == header.getLastPage())
              return null;
            else
            {
              Page p = hiSpec.page.nextPage();
              hiSpec.set(p, p.getFirst());
              return hiSpec;
            }
          }
        }
      }
      // binary search over the blocks of the found page
      mSpec.set(null, -1);
      for (; ; )
      {
        // When mSpec cannot be set at the middle block, bisection ends with a forward walk from
        // lo, record by record, until t is no longer after lo or lo reaches hi.
        if (!mSpec.set(loSpec.page, (loSpec.block + hiSpec.block) / 2))
        {
          RecordSpec prev= new RecordSpec(this);
          // prev keeps the record just before lo, which EQUAL_OR_BEFORE returns.
          while (t.isAfter(loSpec.getTimestamp()) && !loSpec.equals(hiSpec))
          {
            prev.copyFrom(loSpec);
            loSpec.set(loSpec.page, loSpec.block + loSpec.getBlocksInRec());
          }
          if (t.equals(loSpec.getTimestamp()))
          {
            return loSpec;
          }
          if (searchMode == EQUAL_OR_BEFORE)
          {
            return prev;
          }
          if (searchMode == EQUAL_OR_AFTER)
          {
            return loSpec;
          }
        }
        if (t.equals(mSpec.getTimestamp()))
        {
          return mSpec;
        }
        else
        {
          if (t.isAfter(mSpec.getTimestamp()))
          {
            loSpec.copyFrom(mSpec);
          }
          else
          {
            hiSpec.copyFrom(mSpec);
          }
        }
      } // loop
    }
  }


  /**
   * Returns the middle page between pageLo and pageHi, wrapping past the end when pageLo is
   * greater: e.g. count 10, lo 8, hi 2 gives (8 + 5/2) % 10 = 0, and lo 2, hi 6 gives 4. The
   * passed spec is reused unless it is null.
   */
  private RecordSpec spec(RecordSpec spec, int pageLo, int pageHi, int count) throws IOException
  {
    int pageIndex = -1;
    if (pageLo < pageHi)
    {
      pageIndex = (pageLo + pageHi) / 2;
    }
    else
    {
      pageIndex = ((pageLo + (count - pageLo + pageHi + 1) / 2)) % count;
    }
    Page p = readPage(pageIndex);
    if (spec == null)
      spec = new RecordSpec(this, p, p.getFirst());
    else spec.set(p, p.getFirst());
    return spec;
  }

  /**
   * Distance forward from pageLo to pageHi in circular order; e.g. lo 8, hi 2, count 10 gives 2 +
   * 10 - 8 = 4.
   */
  private int pageDelta(int pageLo, int pageHi, int count)
  {
    if (pageLo == pageHi) return 0;
    if (pageLo < pageHi) return pageHi - pageLo;
    return (pageHi + count - pageLo);
  }

  ///////////////////////////////////////////////////////////////
  // Pages
  ///////////////////////////////////////////////////////////////

  public boolean writePage(Page p) throws IOException
  {
    synchronized(table.getTableLock())
    {
      if (!p.isDirty()) return false;
      RandomAccess io = table.getAccess();
      // Pages lie back to back after the header, and the long cast keeps index times pageSize from
      // overflowing int.
      io.seek(header.getSize() + (((long) p.index) * pageSize));
      p.write(io);
      pageWriteCount++;
      return true;
    }
  }

  public Page readPage(int index) throws IOException
  {
    synchronized(table.getTableLock())
    {
      // Cached last, first and dirty pages are returned as the same objects, so edits made through
      // them are kept; any other index is read into a new Page on every call.
      if (lastPage != null)
        if (index == lastPage.index) return lastPage;
      if (firstPage != null)
        if (index == firstPage.index) return firstPage;
      if (dirtyPages != null)
      {
        for (int i = 0; i < DIRTY_CACHE_SIZE; i++)
        {
          if (dirtyPages[i]!=null)
            if (index == dirtyPages[i].index) return dirtyPages[i];
        }
      }
      Page p = new Page(this, index, header.getBlockSize(), header.getPageBlocks());
      readPage(p);
      return p;
    }
  }

  public void readPage(Page p) throws IOException
  {
    synchronized(table.getTableLock())
    {
    RandomAccess io = table.getAccess();
    io.seek(header.getSize() + (((long) p.index) * pageSize));
    p.read(io);
    }
  }

  /**
   * Get the page to which a record should be written
   */
  private Page getWritePage(int bytesToWrite, boolean roll) throws IOException
  {
    // Called from append under the table lock; a new last page is started when none exists or the
    // record does not fit.
    if (lastPage==null)
      newLastPage(roll);
    if (!lastPage.hasFree(bytesToWrite))
      newLastPage(roll);
    return lastPage;
  }
  
  public Page getFirstPage() throws IOException {
    synchronized(table.getTableLock())
    {
      return firstPage;
    }
  }
  /**
   * Get the last Page
   */
  public Page getLastPage() throws IOException {
    synchronized(table.getTableLock())
    {
      return lastPage;
    }
  }

  private void newLastPage(boolean roll) throws IOException {
    // The full last page is written before lastPage is replaced.
    if (lastPage != null)
      writePage(lastPage);
    // Pages advance by index, and on an empty store the header's last index is -1, so the first
    // page gets index 0.
    int lastIndex = header.getLastPage() + 1;
    if (header.getFirstPage() == -1 && header.getLastPage() == -1)
    {
      lastPage = new Page(this, lastIndex, header.getBlockSize(), header.getPageBlocks());
      writePage(lastPage);
      header.setLastPage(lastIndex);
      firstPage = lastPage;
      header.setFirstPage(firstPage.index);

    }
    else
    {
      if (roll)
      {
        // At the end of the file, the store grows by one page while firstPage.index is below 2;
        // otherwise page 0 is cleared and reused as last. E.g. with 10 pages, last 9 and first 5,
        // page 0 is reused.
        int pageCount = getPageCount();
        if (lastIndex==pageCount)
        {
          int gap = firstPage.index;
          if (gap < 2)
          {
            lastPage = new Page(this, (lastIndex), header.getBlockSize(), header.getPageBlocks());
            writePage(lastPage);
            header.setLastPage(lastIndex);
          }
          else
          {
            lastPage = readPage(0);
            // The value clear() returns is subtracted from the record count, keeping the count in
            // step with the records that remain.
            header.setRecordCount(header.getRecordCount()-lastPage.clear());
            header.setLastPage(0);
          }
        }
        else
        {
          // The next index already exists in the file; if it is the first page, that page becomes
          // last and the page after it becomes first, before it is cleared.
          if (lastIndex == firstPage.index)
          {
            lastPage = firstPage;
            firstPage = firstPage.nextPage();
            header.setFirstPage(firstPage.index);
          }
          else lastPage = readPage(lastIndex);
          header.setRecordCount(header.getRecordCount() - lastPage.clear());
          header.setLastPage(lastPage.index);
        }
      }
      else
      {
        // Without rolling, the file grows by one page for every new last page.
        lastPage = new Page(this, (lastIndex), header.getBlockSize(), header.getPageBlocks());
        writePage(lastPage);
        header.setLastPage(lastIndex);
        if(header.getFirstPage() == -1)
        {
          firstPage = lastPage;
          header.setFirstPage(firstPage.index);
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////
  // Info
  ///////////////////////////////////////////////////////////////

  public int getPageWriteCount() { return pageWriteCount; }
  public int getHeaderWriteCount() { return headerWriteCount; }
  public int getTotalRecordAppends() { return totalRecordAppends; }


  ///////////////////////////////////////////////////////////////
  // Spy
  ///////////////////////////////////////////////////////////////

  public void spy(SpyWriter out) throws Exception
  {
    // Lists sizes, page indexes and write counters under the history's display name.
    out.startProps();
    out.trTitle(config.getId().getHistoryDisplayName(), 2);
    out.prop("pageSize", pageSize);
    out.prop("pageCapacity", pageCapacity);
    out.prop("blockSize", header.getBlockSize());
    out.prop("pageBlocks", header.getPageBlocks());
    out.prop("firstPage", header.getFirstPage());
    out.prop("lastPage", header.getLastPage());
    out.prop("record appends", totalRecordAppends);
    out.prop("header writes)", headerWriteCount);
    out.prop("page writes", pageWriteCount);
    out.endProps();
  }


  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private static final int DIRTY_CACHE_SIZE = 5;
  /**
   * Up to DIRTY_CACHE_SIZE middle pages modified by update and not yet written; null before the
   * first such update and after each flush.
   */
  private Page[] dirtyPages = null;
  /**
   * Slot to evict next when every dirty slot is in use.
   */
  private int oldestDirtyPageIndex = 0;

  private BHistoryConfig config;
  private BFileHistoryTable table;
  /**
   * Overwritten by every constructor.
   */
  private int version = 2;

  private RecordStoreHeader header;
  /**
   * Scratch buffer reused to serialize each appended or updated record.
   */
  private ByteBuffer writeBuffer;

  private Page firstPage;
  private Page lastPage;

  private int pageSize;
  private int pageCapacity;
  /**
   * Reads the stored record into oldRecord during update.
   */
  private ReadBlock updateReader;

  /**
   * Counters reported by spy and the getters; nothing here resets them.
   */
  private int pageWriteCount;
  private int headerWriteCount;
  private int totalRecordAppends;

  /**
   * Builds a config with a fixed history id, the string trend record type, and the given capacity
   * and full policy.
   */
  public static BHistoryConfig cfg(BCapacity capacity, BFullPolicy fullPolicy)
  {
    BHistoryConfig cfg = new BHistoryConfig(BHistoryId.make("test", "var"),
        BTypeSpec.make("history", "StringTrendRecord"));
    cfg.setCapacity(capacity);
    cfg.setFullPolicy(fullPolicy);
    return cfg;
  }

}
