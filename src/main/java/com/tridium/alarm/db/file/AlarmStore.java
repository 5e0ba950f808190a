/*
 * Keeps alarm records in one random-access file of fixed-size pages grouped into blocks, with
 * in-memory indexes rebuilt by scanning every page when the store is opened. open() must run
 * before any other call: it creates or loads the file, builds the UUID map, the timestamp, source,
 * open and ack-pending indexes and the per-source open counts, and sizes the write buffer to one
 * page. Writes serialize a record plus its UUID across a chain of free pages, reindex it, free the
 * pages of any older copy, then trim the oldest records down to capacity. Cursors walk the linked
 * index entries, rereading each record under the store's lock.
 */
package com.tridium.alarm.db.file;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.collection.AbstractCursor;
import javax.baja.collection.AbstractReverseCursor;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BObjectArrayCursor;
import javax.baja.util.BUuid;

public class AlarmStore
{
  /**
   * The alarm service is looked up once here and used afterwards to keep alarm class counters in
   * step with every write and removal.
   */
  public AlarmStore(File alarmFile, int capacity)
  {
    this.alarmFile = alarmFile;
    this.capacity = capacity;
    this.alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

  /**
   * With no alarm service every class counter update is skipped, and capacity is unbounded, so
   * trimToCapacity removes nothing unless setCapacity lowers the limit.
   */
  public AlarmStore(File alarmFile)
  {
    this.alarmFile = alarmFile;
    this.capacity = Integer.MAX_VALUE;
    this.alarmService = null;
  }

  /**
   * Null until open() has created or read the header.
   */
  public AlarmStoreHeader getHeader()
  {
    return header;
  }

  public void setCapacity(int capacity)
  {
    this.capacity = capacity;
  }

  /**
   * Runs the open inside a privileged block so file access uses this code's own permissions; the
   * IOException thrown by the action comes back wrapped and is unwrapped and rethrown here.
   * clearAllRecords closes the file before calling this again.
   */
  public synchronized void open()
    throws IOException
  {
    try
    {
      AccessController.doPrivileged(new OpenPrivilegedAction());
    }
    catch (PrivilegedActionException e)
    {
      throw (IOException)e.getException();
    }
  }

  private class OpenPrivilegedAction
    implements PrivilegedExceptionAction<Object>
  {
    @Override
    public Object run()
      throws IOException
    {
      // Every index starts empty here; for an existing file init() refills them from disk, so
      // nothing carries over from an earlier open.
      byUuid = new HashMap<>();
      currentCounts = new HashMap<>();
      timestampIndex = new TimestampIndex(0.5, MAX_SIZE);
      sourceIndex = new AlarmSourceIndex(0.5, MAX_SIZE_PER_SOURCE);
      openIndex = new OpenIndex();
      ackPendingIndex = new AckPendingIndex();
      blockCache = new BlockCache(AlarmStore.this, BLOCK_CACHE_SIZE);
      // Mode "rw" creates the file when it is missing, so a zero length means a new store that
      // needs a header written.
      io = new RandomAccessFile(alarmFile, "rw");
      try
      {
        if (io.length() == 0L) {
          create();
        }
        else
          init();
      }
      catch (IOException e)
      {
        // On a failed create or load the handle is closed and nulled, so cursors report the
        // database as closed instead of reading a half-loaded file.
        io.close();
        io = null;
        throw e;
      }
      catch (RuntimeException e)
      {
        io.close();
        io = null;
        throw e;
      }

      // Created only after the header is known, since its initial size is the page size.
      writeBuf = new ByteBuffer(header.getPageSize());

      return null;
    }
  }

  /**
   * A new file holds only the header, stamped with the current record serial version so init() can
   * refuse files written with another record layout; data pages are added later by grow() as
   * takePages needs them.
   */
  private void create()
    throws IOException
  {
    header = new AlarmStoreHeader(new BAlarmRecord(BUuid.DEFAULT).getSerialVersionId());
    io.seek(0L);
    header.write(io);
    freeMap = new FreePageMap();
    BAlarmDatabase.log.info("Created");
  }

  /**
   * Rebuilds every index by reading each page in order and decoding only pages that start a
   * record; readRecord, given the free map, marks all pages of each good record as used. When two
   * records share a UUID, the copy with the later last-update time wins and the other's page chain
   * is freed.
   */
  private void init()
    throws IOException
  {
    BAlarmDatabase.log.info("Loading...");

    header = new AlarmStoreHeader();
    io.seek(0L);
    header.read(io);

    int recVersion = new BAlarmRecord(BUuid.DEFAULT).getSerialVersionId();
    // A mismatched record version fails the whole open rather than misreading records.
    if (header.getRecordVersion() != recVersion) {
      throw new IOException("Incompatible record versions.  (expected=" + recVersion + ", actual=" + header.getRecordVersion() + ')');
    }

    freeMap = new FreePageMap();

    // Trailing bytes that do not fill a whole page are dropped by the integer division.
    int pageCount = (int)((io.length() - header.getDataOffset()) / header.getPageSize());
    // Two scratch records are reused across the loop: rec for the page being scanned, dup for an
    // earlier copy with the same UUID.
    BAlarmRecord rec = new BAlarmRecord(BUuid.DEFAULT);
    BAlarmRecord dup = new BAlarmRecord(BUuid.DEFAULT);

    long start = Clock.ticks();
    int badRecordCount = 0;

    for (int i = 0; i < pageCount; ++i)
    {
      Page p = readPage(i);

      // only the first page of a record starts a new record
      if (p.getPageOfRecord() != 0) {
        continue;
      }

      // A null result means decoding failed or the trailing UUID did not match; such records are
      // counted and skipped without touching the free map.
      rec = readRecord(i, rec, freeMap);

      if (rec == null)
      {
        ++badRecordCount;
        // The check is for exactly 20, so the load fails on the twentieth bad record and pages
        // after it are never read.
        if (badRecordCount == 20) {
          throw new IOException("Alarm database is invalid.  Too many invalid records read during init.");
        }

      }
      else
      {
        IndexEntry entry = (IndexEntry)byUuid.get(rec.getUuid());

        if (entry != null)
        {
          // Rereads the earlier copy from its first page; no free map is passed because its pages
          // were already marked used when it was first loaded.
          dup = readRecord(entry.pageIndex, dup, null);

          // On equal last-update times isAfter is false, so the copy found later in the file
          // replaces the earlier one.
          if (dup.getLastUpdate().isAfter(rec.getLastUpdate()))
          {
            BAlarmDatabase.log.fine(new StringBuilder().append("Record ").append(rec.getUuid()).append(": ").append("Already Exists in DB - Using existing record.").toString());

            BAlarmDatabase.log.finest(new StringBuilder().append("  Discarded record: ").append(rec).toString());
            BAlarmDatabase.log.finest(new StringBuilder().append("  Existing record: ").append(dup).toString());
            // The later copy's chain is freed even though readRecord just marked those pages used.
            freePageRun(i);
            continue;
          }

          BAlarmDatabase.log.fine(new StringBuilder().append("Record ").append(rec.getUuid()).append(": ").append("Already Exists in DB. Using new record.").toString());

          BAlarmDatabase.log.finest(new StringBuilder().append("  Existing record: ").append(dup).toString());
          BAlarmDatabase.log.finest(new StringBuilder().append("  New record: ").append(rec).toString());

          // The earlier copy's pages are freed before reindexing; updateIndices then swaps the
          // UUID entry and unlinks the old entry from each index it was in.
          freePageRun(entry.pageIndex);
          updateIndices(rec, dup, i);

          // The losing copy was already counted when it was loaded, so its class counts are taken
          // back before the winning copy is counted below.
          countLoaded(dup, -1);
        }
        else {
          updateIndices(rec, null, i);
        }

        countLoaded(rec, 1);
      }
    }
    long end = Clock.ticks();

    BAlarmDatabase.log.info(new StringBuilder().append("Loaded [").append(end - start).append("ms, ").append(getRecordCount()).append(" alarms, ").append(pageCount).append(" pages").append("]").toString());

    if (badRecordCount <= 0) {
      return;
    }

    BAlarmDatabase.log.fine(new StringBuilder().append("Discarded ").append(badRecordCount).append(" Bad Records").toString());
  }

  /**
   * Alarm class counters are rebuilt during loading: delta 1 counts a loaded record, -1 takes a
   * discarded copy back. Here an unacknowledged record counts as unacked only if it requires an
   * ack or is not normal.
   */
  private void countLoaded(BAlarmRecord rec, int delta)
  {
    if (alarmService == null) return;
    BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());
    // Counters change only when the class found has exactly the record's class name, so records
    // naming an unknown class leave every counter alone; the same test guards the counter updates
    // in appendToStore and remove.
    if (ac.getName().equals(rec.getAlarmClass()))
    {
      ac.setTotalAlarmCount(ac.getTotalAlarmCount() + delta);
      if (!rec.isAcknowledged()) {
        if ((rec.getAckRequired()) || (!rec.isNormal())) {
          ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() + delta);
        }
      }
      if (rec.isOpen()) {
        ac.setOpenAlarmCount(ac.getOpenAlarmCount() + delta);
      }
      if (!rec.isNormal())
        ac.setInAlarmCount(ac.getInAlarmCount() + delta);
    }
  }

  /**
   * Any error on close is ignored and io is nulled either way, which cursors test to report a
   * closed database. This method does not flush the block cache.
   */
  public synchronized void close()
  {
    if (this.io != null)
    {
      try
      {
        this.io.close();
      }
      catch (Exception e)
      {
      }
      this.io = null;
    }
  }

  /**
   * Takes the same path as update(): appendToStore inserts or replaces by UUID, so appending a
   * record whose UUID is already stored overwrites it, and then the oldest records are trimmed if
   * the count is over capacity.
   */
  public synchronized void append(BAlarmRecord rec)
    throws IOException
  {
    appendToStore(rec);
    trimToCapacity();
  }

  private synchronized void appendToStore(BAlarmRecord rec)
    throws IOException
  {
    // Remembers the old copy's first page so its chain is freed only after the new copy has been
    // written.
    int oldStartIndex = -1;

    IndexEntry entry = (IndexEntry)byUuid.get(rec.getUuid());

    if (entry != null) {
      oldStartIndex = entry.pageIndex;
    }
    boolean exists = entry != null;

    // The record bytes are followed by its UUID; readRecord decodes that trailing UUID and rejects
    // the record when it differs from the one inside.
    writeBuf.reset();
    rec.write(writeBuf);
    rec.getUuid().encode(writeBuf);
    byte[] recbytes = writeBuf.getBytes();
    int len = writeBuf.getLength();

    int offset = 0;
    // Each page holds up to pageSize minus 12 bytes of record data and the page count rounds up:
    // with 512-byte pages each holds 500 bytes, so a 1100-byte record takes two full pages plus
    // one for the last 100 bytes, three in all.
    int pageCapacity = header.getPageSize() - 12;

    int pages = len / pageCapacity;
    if (len % pageCapacity != 0) {
      ++pages;
    }

    // takePages returns the shared recPages array, which may be longer than pages, so only its
    // first pages entries belong to this record; the pages are marked used before any counter or
    // index changes, and the file may grow.
    int[] recPages = takePages(pages);

    // A new record adds one to the total and to each counter whose state it is in; here every
    // unacknowledged new record counts as unacked.
    if (!exists)
    {
      if (alarmService != null)
      {
        BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());

        if (ac.getName().equals(rec.getAlarmClass()))
        {
          ac.setTotalAlarmCount(ac.getTotalAlarmCount() + 1);
          if (!rec.isAcknowledged()) {
            ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() + 1);
          }
          if (rec.isOpen()) {
            ac.setOpenAlarmCount(ac.getOpenAlarmCount() + 1);
          }
          if (!rec.isNormal())
            ac.setInAlarmCount(ac.getInAlarmCount() + 1);
        }
      }
      updateIndices(rec, null, recPages[0]);
    }
    else
    {
      // oldRec is the index entry holding the old copy's acked, open and normal flags; oldRecord
      // is the old copy read from disk, which updateIndices needs to find the source list the old
      // entry sits in.
      IndexEntry oldRec = (IndexEntry)byUuid.get(rec.getUuid());

      BAlarmRecord oldRecord = readRecord(oldRec.pageIndex, null);

      if (alarmService != null)
      {
        BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());

        if (ac.getName().equals(rec.getAlarmClass()))
        {
          // The unacked counter moves only on a change of state: it drops when an unacked alarm
          // becomes acknowledged, or returns to normal without needing an ack, and rises when an
          // acked alarm becomes unacknowledged. For example, old entry unacked and new copy normal
          // with ackRequired false gives minus one; the branches are exclusive, so at most one
          // step is applied.
          if ((!oldRec.isAcked()) && (rec.isAcknowledged()))
          {
            ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() - 1);
          }
          else if ((!oldRec.isAcked()) && (rec.isNormal()) && (!rec.getAckRequired()))
          {
            ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() - 1);
          }
          else if ((oldRec.isAcked()) && (!rec.isAcknowledged())) {
            ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() + 1);
          }
          // The open and in-alarm counters likewise move by one only when the flag differs between
          // the old entry and the new copy.
          if ((!oldRec.isOpen()) && (rec.isOpen())) {
            ac.setOpenAlarmCount(ac.getOpenAlarmCount() + 1);
          }
          if ((oldRec.isOpen()) && (!rec.isOpen())) {
            ac.setOpenAlarmCount(ac.getOpenAlarmCount() - 1);
          }
          if ((oldRec.isNormal()) && (!rec.isNormal())) {
            ac.setInAlarmCount(ac.getInAlarmCount() + 1);
          }
          if ((!oldRec.isNormal()) && (rec.isNormal()))
            ac.setInAlarmCount(ac.getInAlarmCount() - 1);
        }
      }
      // The UUID is pointed at recPages[0], the first page of the new chain, before those pages
      // are written; the old chain is still intact at this point.
      updateIndices(rec, oldRecord, recPages[0]);
    }

    // Each page gets its position, the total page count and the next page index, -1 on the last,
    // forming the chain that freePageRun and the page reader follow. Pages are changed inside the
    // blocks returned by readPage.
    for (int i = 0; i < pages; ++i)
    {
      int pageIndex = recPages[i];
      int nextIndex = i == pages - 1 ? -1 : recPages[(i + 1)];

      Page p = readPage(pageIndex);

      // The last page takes only the remainder: for 1100 bytes and 500-byte pages the writes are
      // 500, 500 and 100.
      int bytesThisPage = Math.min(len - offset, pageCapacity);

      p.write(i, pages, nextIndex, recbytes, offset, bytesThisPage);

      offset += bytesThisPage;
    }

    // Because pages was rounded up from len, the loop covers every byte, so offset equals len on a
    // normal pass.
    if (offset != len) {
      throw new IOException(new StringBuilder().append("Write error: ").append(offset).append(" of ").append(len).append(" bytes written.").toString());
    }

    // The old chain is freed last, so an exception in the writes above leaves the old copy's pages
    // allocated.
    if (oldStartIndex == -1)
      return;
    freePageRun(oldStartIndex);
  }

  /**
   * Identical to append(): insert or replace by UUID, then trim to capacity.
   */
  public synchronized void update(BAlarmRecord rec)
    throws IOException
  {
    appendToStore(rec);
    trimToCapacity();
  }

  /**
   * Removes one record given its index entry, or by the UUID of temp when entry is null; temp is
   * also the scratch record the stored copy is read into, so its fields are overwritten. The entry
   * is unlinked from every index, the source's open counts and the class counters are reduced, the
   * page chain is freed and the entry's links are cleared.
   */
  private synchronized void remove(IndexEntry entry, BAlarmRecord temp)
    throws IOException
  {
    if ((entry == null) && (temp == null))
      return;
    if (entry == null)
    {
      entry = (IndexEntry)byUuid.get(temp.getUuid());
      if (entry == null) {
        return;
      }
    }
    // The stored copy is reread because removal needs its source and alarm class.
    temp = readRecord(entry.pageIndex, temp, null);

    AlarmCount myCount = (AlarmCount)currentCounts.get(temp.getSource());

    byUuid.remove(temp.getUuid());
    timestampIndex.remove(entry);
    sourceIndex.remove(temp.getSource(), entry);

    if (entry.isOpen())
    {
      openIndex.remove(entry);

      if (myCount != null) {
        decrementOpenCounts(myCount, temp);
      }
    }

    if (entry.isAckPending()) {
      ackPendingIndex.remove(entry);
    }
    // The source's count is dropped and put back only if some count is nonzero, so a source with
    // no open alarms leaves currentCounts and the count getters report 0 for it.
    currentCounts.remove(temp.getSource());
    if ((myCount != null) && (!myCount.empty()))
    {
      myCount.checkCounts();
      currentCounts.put(temp.getSource(), myCount);
    }

    freePageRun(entry.pageIndex);

    if (alarmService != null)
    {
      BAlarmClass ac = alarmService.lookupAlarmClass(temp.getAlarmClass());

      if (ac.getName().equals(temp.getAlarmClass()))
      {
        ac.setTotalAlarmCount(ac.getTotalAlarmCount() - 1);
        if (!temp.isAcknowledged()) {
          ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() - 1);
        }
        if (temp.isOpen()) {
          ac.setOpenAlarmCount(ac.getOpenAlarmCount() - 1);
        }
        if (!temp.isNormal()) {
          ac.setInAlarmCount(ac.getInAlarmCount() - 1);
        }
      }
    }

    // Clearing the links stops timestamp and source cursors still holding this entry, since their
    // nextEntry returns null on a null link.
    entry.nextTimestamp = null;
    entry.prevTimestamp = null;
    entry.nextSource = null;
    entry.prevSource = null;
    entry = null;
  }

  /**
   * Takes one from openCount and from one bucket, tested in the order acknowledged, ack pending,
   * unacknowledged, where a bucket at 0 fails its test. For example, an acknowledged record with
   * openAckCount 0, not ack pending, and openUnackCount 2 leaves openUnackCount at 1.
   */
  private static void decrementOpenCounts(AlarmCount entryCount, BAlarmRecord rec)
  {
    entryCount.openCount -= 1;
    if ((rec.isAcknowledged()) && (entryCount.openAckCount > 0))
      entryCount.openAckCount -= 1;
    else if ((rec.isAckPending()) && (entryCount.openAckPendingCount > 0))
      entryCount.openAckPendingCount -= 1;
    else if (entryCount.openUnackCount > 0)
      entryCount.openUnackCount -= 1;
  }

  /**
   * Adds one to openCount and to exactly one bucket: acknowledged first, then ack pending,
   * otherwise unacknowledged.
   */
  private static void incrementOpenCounts(AlarmCount entryCount, BAlarmRecord rec)
  {
    entryCount.openCount += 1;
    if (rec.isAcknowledged())
      entryCount.openAckCount += 1;
    else if (rec.isAckPending())
      entryCount.openAckPendingCount += 1;
    else
      entryCount.openUnackCount += 1;
  }

  /**
   * Replaces whatever entry the UUID had with a new IndexEntry at startPage, linked into the
   * timestamp and source indexes and into the open and ack-pending lists when the record is in
   * those states. The old entry is found by UUID; oldRec supplies its source for the source-list
   * removal and its state for decrementOpenCounts, so it must be non-null when the UUID is indexed
   * and that entry is open.
   */
  private synchronized void updateIndices(BAlarmRecord rec, BAlarmRecord oldRec, int startPage)
  {
    IndexEntry existing = (IndexEntry)byUuid.get(rec.getUuid());

    if (existing != null)
    {
      byUuid.remove(rec.getUuid());
      timestampIndex.remove(existing);

      AlarmCount temp = (AlarmCount)currentCounts.get(rec.getSource());

      if (oldRec != null) {
        sourceIndex.remove(oldRec.getSource(), existing);
      }
      if (existing.isOpen())
      {
        openIndex.remove(existing);
        if (temp != null) {
          decrementOpenCounts(temp, oldRec);
        }
      }

      if (existing.isAckPending()) {
        ackPendingIndex.remove(existing);
      }
      // Same pruning of all-zero counts as in remove().
      currentCounts.remove(rec.getSource());
      if ((temp != null) && (!temp.empty())) {
        currentCounts.put(rec.getSource(), temp);
      }
    }

    // A new entry is created on every call, so each update gives the record a new entry object.
    IndexEntry newEntry = new IndexEntry(rec, startPage);
    byUuid.put(rec.getUuid(), newEntry);
    AlarmCount temp = (AlarmCount)currentCounts.get(rec.getSource());

    if (temp == null) {
      temp = new AlarmCount();
    }
    timestampIndex.add(newEntry);
    sourceIndex.add(rec.getSource(), newEntry);

    if (rec.isOpen())
    {
      openIndex.add(newEntry);

      incrementOpenCounts(temp, rec);
    }

    if (rec.isAckPending()) {
      ackPendingIndex.add(newEntry);
    }
    // Put back even when empty, so a source with only closed records keeps an all-zero count until
    // a removal prunes it.
    currentCounts.put(rec.getSource(), temp);
    // Flags stored on the entry let remove() and later updates test acked, normal and ack-pending
    // state without rereading the record.
    newEntry.setAcked(rec.isAcknowledged());
    newEntry.setNormal(rec.isNormal());
    newEntry.setAckPending(rec.isAckPending());
  }

  public synchronized void flush()
    throws IOException
  {
    blockCache.flush();
  }

  /**
   * Counts entries in the timestamp index, which updateIndices adds every stored record to.
   */
  public synchronized int getRecordCount()
  {
    return timestampIndex.getSize();
  }

  /**
   * Returns a newly read copy, or null for an unknown UUID or a record that fails to decode.
   */
  public synchronized BAlarmRecord getRecord(BUuid uuid)
    throws IOException
  {
    IndexEntry entry = byUuid.get(uuid);

    if (entry != null) {
      return readRecord(entry.pageIndex, null);
    }
    return null;
  }

  /**
   * Counts come from currentCounts, kept in memory by updateIndices and remove, so no disk read
   * occurs; an unknown source gives 0.
   */
  public synchronized int getOpenCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null) {
      count = sourceCount.openCount;
    }
    return count;
  }

  public synchronized int getOpenAckCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null) {
      count = sourceCount.openAckCount;
    }
    return count;
  }

  public synchronized int getOpenUnackCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null) {
      count = sourceCount.openUnackCount;
    }
    return count;
  }

  public synchronized int getOpenAckPendCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null) {
      count = sourceCount.openAckPendingCount;
    }
    return count;
  }

  /**
   * Walks every record from the first timestamp-index entry with no end time.
   */
  public synchronized Cursor<BAlarmRecord> scan()
  {
    return new TimestampCursor(this, timestampIndex.getFirstEntry(), null);
  }

  /**
   * With a start time the cursor begins at the entry after the one find() returns, and is empty
   * when find() returns null; a null or null-valued start begins at the first entry. The end time
   * stops the walk at the first record stamped after it.
   */
  public synchronized Cursor<BAlarmRecord> timeQuery(BAbsTime startTime, BAbsTime endTime)
  {
    IndexEntry startEntry;
    if ((startTime == null) || (startTime.isNull()))
    {
      startEntry = timestampIndex.getFirstEntry();
    }
    else {
      startEntry = timestampIndex.find(startTime);
      if (startEntry != null) {
        startEntry = startEntry.nextTimestamp[0];
      }
    }
    return new TimestampCursor(this, startEntry, endTime);
  }

  /**
   * The tail entry is kept so the cursor's reverse can walk the same list backward.
   */
  public synchronized Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source)
  {
    IndexEntry startEntry = sourceIndex.getListForSource(source);
    IndexEntry tailEntry = sourceIndex.getLastForSource(source);
    return new SourceCursor(this, startEntry, tailEntry, null);
  }

  /**
   * OpenSourceCursor skips entries that are not open, both before the first read and between
   * reads.
   */
  public synchronized Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList source)
  {
    IndexEntry tailEntry = sourceIndex.getLastForSource(source);
    IndexEntry headEntry = sourceIndex.getListForSource(source);
    return new OpenSourceCursor(this, headEntry, tailEntry, null);
  }

  /**
   * Builds a snapshot of every source's latest record when the cursor is created.
   */
  synchronized Cursor<BAlarmSource> getAlarmSources(Context cx)
  {
    return new AlarmSourceCursor(this, cx);
  }

  public synchronized Cursor<BAlarmRecord> getOpenAlarms()
  {
    IndexEntry startEntry = openIndex.getFirstEntry();
    return new OpenCursor(this, startEntry, null);
  }

  synchronized Cursor<BAlarmRecord> getAckPendingAlarms()
  {
    IndexEntry startEntry = ackPendingIndex.getFirstEntry();
    return new AckPendingCursor(this, startEntry, null);
  }

  /**
   * Reuses one array across calls and reallocates only when more pages are asked for, so its
   * contents are valid only until the next call and entries past count may be stale. Each page is
   * marked used before the next is requested.
   */
  private synchronized int[] takePages(int count)
    throws IOException
  {
    if ((recPages == null) || (recPages.length < count)) {
      recPages = new int[count];
    }
    for (int i = 0; i < count; ++i) {
      recPages[i] = nextFreePage();
      freeMap.setFree(recPages[i], false);
    }
    return recPages;
  }

  /**
   * Follows the chain from startIndex by each page's next link until -1, marking pages free and
   * clearing them; the link is read before clear() so it survives. A null page ends the walk.
   */
  private synchronized void freePageRun(int startIndex)
    throws IOException
  {
    int i = startIndex;
    do
    {
      Page p = readPage(i);

      if (p == null) {
        return;
      }
      freeMap.setFree(i, true);

      i = p.getNextPage();
      p.clear();
    }
    while (i != -1);
  }

  /**
   * When no page is free the file grows by one block and the map is asked again; if it still has
   * none the allocation fails.
   */
  private synchronized int nextFreePage()
    throws IOException
  {
    int freePage = freeMap.getFreePage();
    if (freePage == -1)
    {
      grow();
    }
    freePage = freeMap.getFreePage();

    if (freePage == -1) {
      throw new IOException("Cannot allocate a new page.");
    }
    return freePage;
  }

  /**
   * Splits a global page index into block and page-within-block: with 8 pages per block, page 19
   * is page 3 of block 2. The block comes from the cache, or is read from disk and added to it.
   */
  synchronized Page readPage(int pageIndex)
    throws IOException
  {
    int pagesPerBlock = header.getPagesPerBlock();

    int blockIndex = pageIndex / pagesPerBlock;

    int blockPage = pageIndex - blockIndex * pagesPerBlock;

    return getBlock(blockIndex).getPage(blockPage);
  }

  /**
   * The new block's index is the number of whole blocks already stored after the data offset, and
   * it is written at the current end of the file, so the file must end on a block boundary for the
   * two to agree. The free map then gains pagesPerBlock more pages.
   */
  private synchronized void grow()
    throws IOException
  {
    int pageSize = header.getPageSize();
    int pagesPerBlock = header.getPagesPerBlock();
    int blockSize = pageSize * pagesPerBlock;

    int blockIndex = (int)((this.io.length() - header.getDataOffset()) / blockSize);

    Block newBlock = new Block(this, blockIndex);
    newBlock.clear();
    this.io.seek(this.io.length());
    newBlock.write(this.io);
    this.freeMap.addFreePages(header.getPagesPerBlock());
  }

  private synchronized Block getBlock(int blockIndex)
    throws IOException
  {
    Block block = blockCache.getBlock(blockIndex);
    if (block == null)
    {
      block = readBlock(blockIndex);
      blockCache.add(block);
    }

    return block;
  }

  private synchronized Block readBlock(int blockIndex)
    throws IOException
  {
    Block block = new Block(this, blockIndex);
    long blockLocation = header.getDataOffset() + blockIndex * block.getSize();
    io.seek(blockLocation);
    block.read(io);
    return block;
  }

  /**
   * Clean blocks are skipped; dirty ones are written back at the same offset readBlock reads them
   * from.
   */
  synchronized void writeBlock(Block block)
    throws IOException
  {
    if (!block.isDirty()) {
      return;
    }
    int blockIndex = block.getIndex();
    long blockLocation = header.getDataOffset() + blockIndex * block.getSize();

    io.seek(blockLocation);
    block.write(io);
  }

  private BAlarmRecord readRecord(int pageIndex, BAlarmRecord rec)
    throws IOException
  {
    return readRecord(pageIndex, rec, null);
  }

  /**
   * Decodes a record by streaming across its page chain with the one reused PageReader, then
   * checks the trailing UUID written by appendToStore. Returns null when decoding throws or the
   * UUIDs differ. Only for a good record, and only when a free map is given, are all pages of its
   * chain marked used.
   */
  synchronized BAlarmRecord readRecord(int pageIndex, BAlarmRecord rec, FreePageMap freeMap)
    throws IOException
  {
    if (rec == null) {
      rec = new BAlarmRecord(BUuid.DEFAULT);
    }
    if (this.reader == null)
      this.reader = new PageReader(this, pageIndex);
    else {
      this.reader.init(pageIndex);
    }

    try
    {
      rec.read(this.reader);
    }
    catch (Exception e)
    {
      BAlarmDatabase.log.log(Level.SEVERE, "Unable to read record", e);
      return null;
    }

    BUuid checkUuid = (BUuid)BUuid.DEFAULT.decode(this.reader);

    if (!rec.getUuid().equals(checkUuid)) {
      return null;
    }
    if (freeMap != null)
    {
      int pageCount = this.reader.getPageCount();
      for (int i = 0; i < pageCount; ++i)
        freeMap.setFree(this.reader.getPageIndex(i), false);
    }
    return rec;
  }

  /**
   * Removes entries from the head of the timestamp index until the count is back at capacity,
   * reusing one scratch record across calls. With capacity 100 and 102 records, the first two
   * entries are removed.
   */
  synchronized void trimToCapacity()
    throws IOException
  {
    if (timestampIndex.getSize() > capacity)
    {
      if (trimRec == null) {
        trimRec = new BAlarmRecord(BUuid.make());
      }
      while (timestampIndex.getSize() > capacity)
      {
        remove(timestampIndex.getFirstEntry(), trimRec);
      }
    }
  }

  /**
   * Without admin-invoke permission this logs and returns unchanged. Otherwise it closes the file,
   * zeroes the counters of every child alarm class, deletes the file and reopens, which creates a
   * new empty store. open() runs even when the delete failed, so the old file is reloaded before
   * the error is thrown.
   */
  public synchronized void clearAllRecords(Context cx)
    throws IOException
  {
    if (!hasDeletePermissions(cx))
    {
      BAlarmDatabase.log.log(Level.INFO, "This user can't delete records from the DB.");
      return;
    }
    close();

    if (alarmService != null)
    {
      BAlarmClass[] acs = (BAlarmClass[])alarmService.getChildren(BAlarmClass.class);

      for (int i = 0; i < acs.length; ++i) {
        BAlarmClass ac = acs[i];
        ac.setTotalAlarmCount(0);
        ac.setUnackedAlarmCount(0);
        ac.setOpenAlarmCount(0);
        ac.setInAlarmCount(0);
      }
    }
    boolean deleted = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> {
			return alarmFile.delete();
		}).booleanValue();

    open();

    if (!deleted)
      throw new IOException(new StringBuilder().append("Cannot delete alarm history file: ").append(this.alarmFile.getAbsolutePath()).toString());
  }

  /**
   * Only entries at the head of the timestamp index are removed; the loop stops at the first entry
   * whose timestamp is not before the cutoff.
   */
  public synchronized void clearOldRecords(BAbsTime before, Context cx)
    throws IOException
  {
    if (!hasDeletePermissions(cx))
    {
      BAlarmDatabase.log.log(Level.INFO, "This user can't delete records from the DB.");
      return;
    }
    if (timestampIndex.getSize() == 0) {
      return;
    }
    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    while (timestampIndex.getSize() > 0)
    {
      IndexEntry entry = timestampIndex.getFirstEntry();

      if (!entry.timestamp.isBefore(before)) {
        return;
      }
      remove(entry, rec);
    }
  }

  /**
   * An unknown UUID, or an empty store, leaves everything unchanged.
   */
  public synchronized void clearRecord(BUuid uuid, Context cx)
    throws IOException
  {
    if (!hasDeletePermissions(cx))
    {
      BAlarmDatabase.log.log(Level.INFO, "This user can't delete records from the DB.");
      return;
    }
    if (byUuid.isEmpty()) {
      return;
    }
    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    IndexEntry entry = byUuid.get(uuid);

    if (entry != null)
      remove(entry, rec);
  }

  /**
   * A null context skips the check entirely; otherwise the user's permissions in that context must
   * include admin invoke.
   */
  private static boolean hasDeletePermissions(Context cx)
  {
    return (cx == null) || (cx.getUser().getPermissions(cx).hasAdminInvoke());
  }

  public void analyze(PrintStream out)
  {
    DecimalFormat fileSizeFormat = new DecimalFormat("###,###,###,###");
    DecimalFormat doubleFormat = new DecimalFormat("###,###,###.##");
    DecimalFormat intFormat = new DecimalFormat("###,###,###");
    long length = AccessController.doPrivileged((PrivilegedAction<Long>)() -> {
			return alarmFile.length();
		}).longValue();

    out.println(new StringBuilder().append("db file     : ").append(alarmFile.getAbsolutePath()).toString());
    out.println(new StringBuilder().append("file size   : ").append(fileSizeFormat.format(length)).toString());
    out.println(new StringBuilder().append("capacity    : ").append(capacity).toString());
    out.println(new StringBuilder().append("record count: ").append(byUuid.size()).toString());

    out.println(new StringBuilder().append("free map    : ").append(freeMap.getPageCount()).append(" pages (").append(freeMap.getFreeCount()).append(" free), ").append(intFormat.format(freeMap.getSizeInBytes())).append(" bytes").toString());

    out.println("-------");
    out.println("Indexes");
    out.println(new StringBuilder().append("alarmSourceIndex size : ").append(sourceIndex.getSize()).toString());
    out.println(new StringBuilder().append("openIndex size        : ").append(openIndex.getSize()).toString());
    out.println(new StringBuilder().append("ackPendingIndex size  : ").append(ackPendingIndex.getSize()).toString());
    timestampIndex.analyze("timestamp index", out);

    out.println();

    // Memory is estimated as 21 bytes per timestamp-index entry: 100,000 entries give 2,100,000
    // bytes, which the format prints as 2 MB.
    int nonListBytes = timestampIndex.getSize() * 21;
    out.println(new StringBuilder().append("non-list entry ram: ").append(doubleFormat.format(nonListBytes / 1024.0 / 1024.0)).append(" MB").toString());
  }

  /**
   * Snapshots every source key in the source index together with the record of its last entry when
   * constructed, then yields only sources whose current alarm is non-null.
   */
  public class AlarmSourceCursor extends AbstractCursor<BAlarmSource>
  {
    AlarmStore store;
    BAlarmRecord rec;
    private final Cursor<BAlarmSource> sources;

    AlarmSourceCursor(AlarmStore store, Context cx)
    {
      this.store = store;
      this.rec = new BAlarmRecord(BUuid.make());

      List<BAlarmSource> sources = new ArrayList<>();

      Iterator<BOrdList> sourcesIterator = AlarmStore.this.sourceIndex.getTable().keySet().iterator();

      while (sourcesIterator.hasNext())
      {
        BOrdList ord = sourcesIterator.next();

        IndexEntry idx = AlarmStore.this.sourceIndex.getLastForSource(ord);

        sources.add(new BAlarmSource(ord, loadRecord(idx)));
      }

      this.sources = (Cursor)new BObjectArrayCursor(sources.toArray(new BAlarmSource[sources.size()]), cx);
    }

    /**
     * Returns null when the store is closed, the page does not start a record (-1), or any read
     * error occurs, which is logged.
     */
    private BAlarmRecord loadRecord(IndexEntry entry)
    {
      try
      {
        synchronized (this.store)
        {
          if (this.store.io == null) {
            throw new IllegalStateException("Alarm database is closed.");
          }

          if (-1 == this.store.readPage(entry.pageIndex).getPageOfRecord())
            return null;
          return this.store.readRecord(entry.pageIndex, this.rec);
        }
      }
      catch (Exception ex)
      {
        BAlarmDatabase.log.log(Level.SEVERE, "Unable to read record", ex);
      }

      return null;
    }

    @Override
    protected BAlarmSource doGet()
    {
      return (BAlarmSource)this.sources.get();
    }

    @Override
    public Context getContext()
    {
      return this.sources.getContext();
    }

    @Override
    protected boolean advanceCursor()
    {
      boolean foundOpen = false;

      while ((!foundOpen) && (this.sources.next()))
      {
        BAlarmSource current = (BAlarmSource)this.sources.get();
        foundOpen = current.getCurrentAlarm() != null;
      }

      return foundOpen;
    }

    @Override
    protected void closeCursor()
    {
      this.sources.close();
    }
  }

  /**
   * Shared forward walk over linked index entries, where each subclass picks the link through
   * nextEntry. Every step rereads the record under the store's lock, so the store may change
   * between steps; a record that no longer decodes, whose timestamp differs from its entry, or
   * that is stamped after the end time ends the walk.
   */
  private abstract static class AlarmStoreCursor extends AbstractReverseCursor<BAlarmRecord>
  {
    protected boolean init = true;
    private final AlarmStore store;
    protected IndexEntry entry;
    protected BAlarmRecord rec;
    private BAbsTime endTime;
    private final BUser user;
    private final Map<String, BAlarmClass> alarmClasses = new HashMap<>();

    AlarmStoreCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      this.store = store;
      this.entry = start;
      this.rec = new BAlarmRecord(BUuid.make());
      // The user is captured when the cursor is created; with a null user every record is
      // returned, otherwise records of alarm classes the user lacks operator read on are skipped.
      this.user = BUser.getCurrentAuthenticatedUser();
      this.endTime = end;
      if ((this.endTime != null) && (this.endTime.isNull())) {
        this.endTime = null;
      }
    }

    @Override
    protected BAlarmRecord doGet()
    {
      // Reading before the first advance is an error; after the walk ends it returns null.
      if (this.init) {
        throw new IllegalStateException("get() before next()");
      }
      if (this.entry != null) {
        return this.rec;
      }
      return null;
    }

    /**
     * The first call loads the start entry and later calls follow nextEntry. A null link or
     * negative page index ends the walk and nulls rec, which the open-source subclasses test to
     * stop looping.
     */
    @Override
    protected boolean advanceCursor()
    {
      if (this.entry == null) {
        return false;
      }
      do
      {
        if (this.init)
        {
          this.init = false;

          if (!loadRecord()) {
            return false;
          }
          if ((this.endTime != null) && (this.rec.getTimestamp().isAfter(this.endTime)))
          {
            this.entry = null;
            return false;
          }
        }
        else
        {
          this.entry = nextEntry(this.entry);

          if ((this.entry == null) || (this.entry.pageIndex < 0))
          {
            this.rec = null;
            return false;
          }

          if (!loadRecord()) {
            return false;
          }
          if ((this.endTime != null) && (this.rec.getTimestamp().isAfter(this.endTime)))
          {
            this.entry = null;
            return false;
          }
        }

        // The loop repeats only to skip records the user cannot read; without a user the first
        // loaded record is returned.
        if (this.user == null) {
          break;
        }
        String className = this.rec.getAlarmClass();

        // alarm classes are cached per cursor
        BAlarmClass alarmClass = this.alarmClasses.get(className);

        if (alarmClass == null)
        {
          // lookupAlarmClass needs the alarm service, so a cursor with a user requires a store
          // built with one.
          alarmClass = this.store.alarmService.lookupAlarmClass(className);
          this.alarmClasses.put(className, alarmClass);
        }
        BPermissions perms = this.user.getPermissionsFor(alarmClass);

        if (perms.hasOperatorRead()) {
          break;
        }
      }
      while (user != null);

      return true;
    }

    /**
     * Fails when the store is closed (logged), the page does not start a record, decoding fails,
     * or the stored timestamp differs from the entry's, so an entry whose pages now hold another
     * record is not returned as its own.
     */
    private boolean loadRecord()
    {
      try
      {
        synchronized (this.store)
        {
          if (this.store.io == null) {
            throw new IllegalStateException("Alarm database is closed.");
          }

          if (-1 == this.store.readPage(this.entry.pageIndex).getPageOfRecord())
            return false;
          BAlarmRecord rec = this.store.readRecord(this.entry.pageIndex, this.rec);

          if (rec == null) {
            return false;
          }
          if (!rec.getTimestamp().equals(this.entry.timestamp)) {
            return false;
          }
        }
        return true;
      }
      catch (Exception ex)
      {
        BAlarmDatabase.log.log(Level.SEVERE, "Unable to read record", ex);
      }

      return false;
    }

    protected abstract IndexEntry nextEntry(IndexEntry entry);

    /**
     * No reverse walk by default; the source cursors override this.
     */
    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return null;
    }
  }

  /**
   * Follows the ack-pending list links.
   */
  private static class AckPendingCursor extends AlarmStore.AlarmStoreCursor
  {
    AckPendingCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      super(store, start, end);
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      return entry.nextAckPending;
    }
  }

  /**
   * Per-source tallies of open alarms; incrementOpenCounts raises openCount together with exactly
   * one of the other three.
   */
  private static class AlarmCount
  {
    int openCount = 0;
    int openAckCount = 0;
    int openUnackCount = 0;
    int openAckPendingCount = 0;

    /**
     * True only when the four values sum to zero, so negative values that cancel, such as
     * openCount 1 and openUnackCount -1, also count as empty.
     */
    boolean empty()
    {
      return this.openCount + this.openAckPendingCount + this.openAckCount + this.openUnackCount == 0;
    }

    /**
     * Only logs negative values; nothing is corrected.
     */
    void checkCounts()
    {
      if (this.openCount < 0) {
        BAlarmDatabase.log.warning(String.format("Current number of open alarms is negative (%d)", new Object[] { Integer.valueOf(this.openCount) }));
      }

      if (this.openAckCount < 0) {
        BAlarmDatabase.log.warning(String.format("Current number of open acknowledged alarms is negative (%d)", new Object[] { Integer.valueOf(this.openAckCount) }));
      }

      if (this.openUnackCount < 0) {
        BAlarmDatabase.log.warning(String.format("Current number of open unacknowledged alarms is negative (%d)", new Object[] { Integer.valueOf(this.openUnackCount) }));
      }

      if (this.openAckPendingCount >= 0) {
        return;
      }
      BAlarmDatabase.log.warning(String.format("Current number of open acknowledged pending alarms is negative (%d)", new Object[] { Integer.valueOf(this.openAckPendingCount) }));
    }
  }

  /**
   * Follows the open list links and has no reverse cursor.
   */
  private static class OpenCursor extends AlarmStore.AlarmStoreCursor
  {
    OpenCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      super(store, start, end);
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      return entry.nextOpen;
    }

    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return null;
    }
  }

  /**
   * Walks a source list backward from its tail, skipping entries that are not open in nextEntry
   * and, for the starting record, by advancing again while the loaded record is closed. Its
   * reverse is an OpenSourceCursor over the same head and tail.
   */
  private static class ReverseOpenSourceCursor extends AlarmStore.SourceCursor
  {
    private final AlarmStore cursorStore;
    private final IndexEntry head;
    private final IndexEntry tail;
    private final BAbsTime endTime;

    ReverseOpenSourceCursor(AlarmStore store, IndexEntry start, IndexEntry finish, BAbsTime end)
    {
      super(store, start, finish, end);

      this.cursorStore = store;
      this.head = start;
      this.tail = finish;
      this.endTime = end;
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      IndexEntry temp = null;

      if (entry != null) {
        temp = entry.prevSource;
      }

      while (temp != null)
      {
        if (!temp.isOpen())
          temp = temp.prevSource;
        else {
          break;
        }
      }
      return temp;
    }

    /**
     * Keeps advancing while the loaded record is closed; rec becomes null at the end of the list,
     * which ends the loop.
     */
    @Override
    public boolean advanceCursor()
    {
      boolean advanced = super.advanceCursor();

      while (this.rec != null)
      {
        if (!this.rec.isOpen())
          advanced = super.advanceCursor();
        else {
          break;
        }
      }
      return advanced;
    }

    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new AlarmStore.OpenSourceCursor(this.cursorStore, this.tail, this.head, this.endTime);
    }
  }

  /**
   * Forward walk over a source list yielding only entries whose open flag is set, tested in
   * nextEntry and in the skip before the first read.
   */
  private static class OpenSourceCursor extends AlarmStore.SourceCursor
  {
    private final AlarmStore cursorStore;
    private final IndexEntry head;
    private final IndexEntry tail;
    private final BAbsTime endTime;

    OpenSourceCursor(AlarmStore store, IndexEntry start, IndexEntry finish, BAbsTime end)
    {
      super(store, start, finish, end);

      this.cursorStore = store;
      this.head = start;
      this.tail = finish;
      this.endTime = end;
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      IndexEntry temp = null;

      if (entry != null) {
        temp = entry.nextSource[0];
      }

      while (temp != null)
      {
        if (!temp.isOpen())
          temp = temp.nextSource[0];
        else {
          break;
        }
      }
      return temp;
    }

    @Override
    public boolean advanceCursor()
    {
      // skip to the first open entry before the first read
      while (this.init)
      {
        if ((this.entry == null) || (this.entry.isOpen()))
          break;
        this.entry = nextEntry(this.entry);
      }

      return super.advanceCursor();
    }

    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new AlarmStore.ReverseOpenSourceCursor(this.cursorStore, this.tail, this.head, this.endTime);
    }
  }

  /**
   * Starts at the tail (finish) and follows prevSource links; its reverse is a forward
   * SourceCursor from the same head.
   */
  private static class SourceReverseCursor extends AlarmStore.AlarmStoreCursor
  {
    private final AlarmStore cursorStore;
    private final IndexEntry start;
    private final IndexEntry finish;
    private final BAbsTime end;

    SourceReverseCursor(AlarmStore store, IndexEntry start, IndexEntry finish, BAbsTime end)
    {
      super(store, finish, end);
      this.cursorStore = store;
      this.start = start;
      this.finish = finish;
      this.end = end;
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      if (entry.prevSource != null) {
        return entry.prevSource;
      }
      return null;
    }

    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new AlarmStore.SourceCursor(this.cursorStore, this.start, this.finish, this.end);
    }
  }

  /**
   * Follows the first nextSource link from the head; the tail is kept so the reverse cursor can
   * start there.
   */
  private static class SourceCursor extends AlarmStore.AlarmStoreCursor
  {
    private final AlarmStore cursorStore;
    private final IndexEntry head;
    private final IndexEntry tail;
    private final BAbsTime end;

    SourceCursor(AlarmStore store, IndexEntry start, IndexEntry tail, BAbsTime end)
    {
      super(store, start, end);

      this.cursorStore = store;
      this.head = start;
      this.end = end;
      this.tail = tail;
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      if (entry.nextSource != null) {
        return entry.nextSource[0];
      }
      return null;
    }

    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new AlarmStore.SourceReverseCursor(this.cursorStore, this.head, this.tail, this.end);
    }
  }

  /**
   * Follows nextTimestamp[0], the same link timeQuery uses to step past the entry find() returns.
   */
  private static class TimestampCursor extends AlarmStore.AlarmStoreCursor
  {
    TimestampCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      super(store, start, end);
    }

    @Override
    public IndexEntry nextEntry(IndexEntry entry)
    {
      if (entry.nextTimestamp != null) {
        return entry.nextTimestamp[0];
      }
      return null;
    }
  }

  /**
   * Passed as bounds to the timestamp and source indexes when they are created in open().
   */
  private static final int MAX_SIZE = 250000;
  private static final int MAX_SIZE_PER_SOURCE = 10000;
  /**
   * Size the block cache is created with.
   */
  private static final int BLOCK_CACHE_SIZE = 10;
  private final File alarmFile;
  private RandomAccessFile io;
  private int capacity;
  private AlarmStoreHeader header;
  private FreePageMap freeMap;
  private BlockCache blockCache;
  private ByteBuffer writeBuf;
  /**
   * One page reader reused by every readRecord call, guarded by the store's lock.
   */
  private PageReader reader;
  /**
   * Scratch page list filled by takePages and read by appendToStore.
   */
  private int[] recPages;
  private Map<BUuid, IndexEntry> byUuid;
  private TimestampIndex timestampIndex;
  private AlarmSourceIndex sourceIndex;
  private OpenIndex openIndex;
  private AckPendingIndex ackPendingIndex;
  /**
   * Per-source open counts; a source whose counts are all zero may be absent.
   */
  private Map<BOrdList, AlarmCount> currentCounts;
  /**
   * Scratch record for trimming, created on first use.
   */
  private BAlarmRecord trimRec;
  /**
   * Null when built with the single-argument constructor, which turns off class counter updates.
   */
  private final BAlarmService alarmService;
}
