/*
 * Groups alarm records by source into one table row per source, each row showing that source's
 * newest record and a summary of its ack states. Cursors passed to load or add are filtered
 * through the console recipient, and each accepted record is merged by update. update replaces an
 * entry matching the record's uuid and source, or else appends it to that source's AlarmList.
 * Three indexes must stay in step: srcList (row order), bySrc (source to list) and byUuid (uuid to
 * source to entry). Table refreshes are held and coalesced during bulk loads, and rows and entries
 * are ordered by a shell sort that puts newer timestamps first among equal keys.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BConsoleRecipient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.ui.table.TableModel;
import javax.baja.util.BUuid;

public class SourceTableModel
  extends ConsoleTableModel
{

  /**
   * The recipient filters incoming records in doAdd, and the context localizes the ack tags in the
   * summary column; init may replace the context later.
   */
  public SourceTableModel(ConsoleColumns columns, BConsoleRecipient recip, Context cx)
  {
    super(columns);
    this.recip=recip;
    this.context = cx;
  }

  /**
   * The service view is kept so getModelForSource can pass it on to the per-source models it
   * builds.
   */
  public void init(BIAlarmServiceView lView, Context cx)
  {
    super.init(lView, cx);
    this.alarmServiceView=lView;
    this.context = cx;
  }


  /**
   * All indexes are emptied and refilled while updates are held, so listeners get a single table
   * refresh for the whole batch instead of one per record.
   */
  public synchronized void load(Cursor<BAlarmRecord> c)
  {
    setHoldUpdates(true);
    clear();
    doAdd(c);
    setHoldUpdates(false);
  }

  /**
   * Existing rows are kept; a record whose uuid and source are already present replaces the stored
   * one instead of being added again.
   */
  public synchronized void add(Cursor<BAlarmRecord> c)
  {
    setHoldUpdates(true);
    doAdd(c);
    setHoldUpdates(false);
  }

  /**
   * Records are merged with doSort false, so nothing is sorted per record and the rows are sorted
   * once at the end; entries inside each AlarmList are not re-sorted here.
   */
  private synchronized void doAdd(Cursor<BAlarmRecord> c)
  {
    while(c.next())
    {
      BAlarmRecord rec = c.get();
      // lease runs for every record read, before accept decides whether it is kept.
      recip.lease();
      if(recip.accept(rec))
      {
        rec = updateAlarmRecord(rec);
        update(rec, false);
      }
    }
    sortByColumn(getLastSortColumn(), getLastSortAscending());
  }

  /**
   * Whatever this returns is stored in place of the argument; records arriving through doAdd pass
   * through it twice, once here and again in add or update.
   */
  protected BAlarmRecord updateAlarmRecord(BAlarmRecord rec)
  {
    return rec;  // no-op for derivatives to override
  }

  /**
   * A row index is a position in srcList, and the row's record is the newest one of that source by
   * timestamp; indexes at or past the row count give null.
   */
  public synchronized BAlarmRecord getRecord(int index)
  {
    if(index<srcList.size())
    {
      AlarmList list=srcList.get(index);
      return list.getMostRecentRecord();
    }
    return null;
  }

  public synchronized int getRecordCount(int index)
  {
    AlarmList list=srcList.get(index);
    return list.size();
  }

  /**
   * rowIndex is a position in the source's entries, in insertion order or the order left by the
   * last AlarmList.sort.
   */
  public synchronized BAlarmRecord getRecordAt(int srcIndex, int rowIndex)
  {
    AlarmList list=srcList.get(srcIndex);
    AlarmEntry entry=list.getEntry(rowIndex);
    return entry.rec;
  }

  public synchronized void clear()
  {
    srcList.clear();
    bySrc.clear();
    byUuid.clear();
    updateTable();
  }

  /**
   * Counts uuid and source pairs, not rows, so one uuid listed under two sources counts twice.
   */
  public int getAlarmCount()
  {
    return byUuid.getAlarmCount();
  }

  public int getSourceCount()
  {
    return getRowCount();
  }

  /**
   * A source seen for the first time gets a new AlarmList, appended as the last row and registered
   * in bySrc; in both branches the entry is indexed under its uuid and source. With doSort, the
   * source's entries and then the rows are re-sorted using the last sort column and direction.
   */
  private synchronized void add(BAlarmRecord rec, boolean doSort)
  {
    rec = updateAlarmRecord(rec);
    BOrdList src=rec.getSource();

    AlarmList list=bySrc.get(src);
    if(list==null)
    {
      list=new AlarmList(src);
      srcList.add(list);
      bySrc.put(src,list);

      AlarmEntry entry=list.add(rec);
      byUuid.put(rec.getUuid(), entry);
    }
    else
    {
      AlarmEntry entry=list.add(rec);
      byUuid.put(rec.getUuid(), entry);
    }

    if(doSort)
    {
      sortListByColumn(list, getLastSortColumn(), getLastSortAscending());
      sortByColumn(getLastSortColumn(), getLastSortAscending());
    }

    updateTable();
  }

  /**
   * A null or unknown source gives 0 rather than failing.
   */
  public synchronized int getAlarmCount(BOrdList src)
  {
    if(src==null) return 0;
    AlarmList list=bySrc.get(src);
    if(list!=null) return list.size();
    return 0;
  }

  public synchronized BAlarmRecord getRecord(BOrdList src, int index)
  {
    if(src==null) return null;
    AlarmList list=bySrc.get(src);
    if(list==null || list.size()==0) return null;
    return list.getRecord(index);
  }

  public synchronized void update(BAlarmRecord rec)
  {
    update(rec, true);
  }

  /**
   * A record counts as existing only when an entry is stored for both its uuid and its source;
   * otherwise it is added, which may create a new row. An existing entry gets the new record in
   * place, so its position in the list and row order is unchanged.
   */
  public synchronized void update(BAlarmRecord rec, boolean doSort)
  {
    AlarmEntry entry = byUuid.get(rec.getUuid(), rec.getSource());
    if(entry==null ||!entry.rec.getSource().equals(rec.getSource()))
    {
      add(rec, doSort);
    }
    else
    {
      BAlarmRecord oldRec=entry.rec;
      rec = updateAlarmRecord(rec);
      entry.rec=rec;

      // Each branch moves one count from the old ack state to the new one; for example, unacked to
      // ackPending adds one to ackPending and takes one from unacked. When the state is unchanged,
      // no branch matches and the counts stay as they are.
      if(!oldRec.isAcknowledged() && !oldRec.isAckPending() && entry.rec.isAckPending())
      {
        entry.list.ackPendingCount++;
        entry.list.unackedCount--;
      }
      else if(oldRec.isAckPending() && entry.rec.isAcknowledged())
      {
        entry.list.ackPendingCount--;
        entry.list.ackedCount++;
      }
      else if(oldRec.isAckPending() && !entry.rec.isAcknowledged() && !entry.rec.isAckPending())
      {
        entry.list.ackPendingCount--;
        entry.list.unackedCount++;
      }
      else if(oldRec.isAcknowledged() && !entry.rec.isAcknowledged() && !entry.rec.isAckPending())
      {
        entry.list.ackedCount--;
        entry.list.unackedCount++;
      }
      else if(oldRec.isAcknowledged() && entry.rec.isAckPending())
      {
        entry.list.ackedCount--;
        entry.list.ackPendingCount++;
      }
      else if(entry.rec.isAcknowledged() && !oldRec.isAcknowledged() && !oldRec.isAckPending())
      {
        entry.list.ackedCount++;
        entry.list.unackedCount--;
      }

      entry.list.fireModified(); // fires update on AlarmList's TableModel, if it has one

      updateTable();  // fires update on this TableModel
    }
  }

  /**
   * Every entry with this uuid is removed, under every source, and any source left empty loses its
   * row; the rows are re-sorted afterwards.
   */
  public synchronized void remove(BAlarmRecord rec)
  {
    BUuid uuid=rec.getUuid();
    AlarmEntry[] entries = byUuid.get(uuid);

    for(int i=0; i<entries.length; ++i)
    {
      AlarmEntry entry = entries[i];
      if(entry==null) return;

      byUuid.remove(uuid);
      AlarmList list=entry.list;
      list.remove(entry);

      // When its last entry goes, the source disappears from both srcList and bySrc, which keeps
      // the two indexes holding the same lists.
      if(list.size()==0)
      {
        bySrc.remove(list.getSource());
        srcList.remove(list);
      }
    }//for

    sortByColumn(getLastSortColumn(), getLastSortAscending());
    updateTable();
  }

  /**
   * Only this source's uuid entries are dropped, and the same uuid under other sources stays
   * indexed. src must currently have a row, because the looked-up list is used without a null
   * check.
   */
  public synchronized void removeSource(BOrdList src)
  {
    AlarmList list=bySrc.get(src);

    for(int i=0; i<list.size(); i++)
    {
      AlarmEntry entry=list.getEntry(i);
      byUuid.remove(entry.rec.getUuid(), src);
    }

    bySrc.remove(src);
    srcList.remove(list);
    updateTable();
  }

  public synchronized int getRowCount()
  {
    return srcList.size();
  }

  /**
   * Column 3 shows the row's ack counts instead of a record value. For acked 2, unacked 1 and
   * pending 0 it reads "2", the acked display tag, " / ", "1" and the unacked tag; the pending
   * part is appended only when its count is above zero.
   */
  public synchronized Object getValueAt(int row, int col)
  {
    if(col==3)
    {
      final ConsoleColumns cols = getColumns();
      cols.getColumn(col);
      BAlarmRecord rec=getRecord(row);
      if(rec==null) return "";
      AlarmList list=bySrc.get(rec.getSource());
      if(list==null) return "";

      StringBuffer ackColVal = new StringBuffer();
      ackColVal.append(list.getAckedCount() + " " + BAckState.acked.getDisplayTag(context) + " / " +
          list.getUnackedCount() + " " + BAckState.unacked.getDisplayTag(context));
      if (list.getAckPendingCount() > 0 )
      {
        ackColVal.append(" / " + list.getAckPendingCount() + " " + BAckState.ackPending.getDisplayTag(context));
      }

      return ackColVal.toString();
    }

    return super.getValueAt(row, col);
  }

  /**
   * Each call builds a new AlarmTableModel over the live AlarmList, sorted by this model's last
   * sort and given the stored view and context. init should run first, or the view passed on is
   * null; an unknown source gives null.
   */
  public synchronized AlarmTableModel getModelForSource(BOrdList source)
  {
    AlarmList list = bySrc.get(source);
    if(list==null) return null;
    AlarmTableModel model = new AlarmTableModel(getColumns(),list);
    model.sortByColumn(getLastSortColumn(), getLastSortAscending());
    model.init(alarmServiceView, context);
    return model;
  }

  /**
   * This and the two getters after it return 0 for a source that has no row.
   */
  public synchronized int getUnackedCountForSource(BOrdList source)
  {
    if(bySrc.get(source)==null) return 0;
    return bySrc.get(source).getUnackedCount();
  }

  public synchronized int getAckedCountForSource(BOrdList source)
  {
    if(bySrc.get(source)==null) return 0;
    return bySrc.get(source).getAckedCount();
  }

  public synchronized int getAckPendingCountForSource(BOrdList source)
  {
    if(bySrc.get(source)==null) return 0;
    return bySrc.get(source).getAckPendingCount();
  }

  /**
   * Holds one source's entries, running counts for acked, unacked and ackPending, and a cached
   * newest entry; an attached table model, if set, is refreshed on every change.
   */
  class AlarmList
  {
    public AlarmList(BOrdList src)
    {
      this.src=src;
      entries=new ArrayList<AlarmEntry>(1);
    }

    public void setModel(TableModel m)
    {
      tableModel = m;
    }

    public TableModel getModel()
    {
      return tableModel;
    }

    public void fireModified()
    {
      if(tableModel!=null)
        tableModel.updateTable();
    }

    public BOrdList getSource()
    {
      return src;
    }

    public int size()
    {
      return entries.size();
    }

    public AlarmEntry getEntry(int index)
    {
      return entries.get(index);
    }

    /**
     * A linear scan that returns the first entry with this uuid, or null when there is none.
     */
    public AlarmEntry getEntry(BUuid uuid)
    {
      Iterator<AlarmEntry> iterate = entries.iterator();
      while(iterate.hasNext())
      {
        AlarmEntry entry=iterate.next();
        if(entry.rec.getUuid().equals(uuid))
        {
          return entry;
        }
      }
      return null;
    }

    public int getAckedCount()
    {
      return ackedCount;
    }

    public int getUnackedCount()
    {
      return unackedCount;
    }

    public int getAckPendingCount()
    {
      return ackPendingCount;
    }

    /**
     * The list must not be empty, since mostRecentEntry is null after removeAll or before the
     * first add.
     */
    public BAlarmRecord getMostRecentRecord()
    {
      return mostRecentEntry.rec;
    }

    public BAlarmRecord getRecord(int index)
    {
      return getEntry(index).rec;
    }

    /**
     * The record is classed as acknowledged first, then as ackPending by its ack state, and
     * otherwise as unacked; remove uses the same order so that the counts balance. A later entry
     * becomes newest only if its timestamp is strictly after the current newest, so on a tie the
     * entry added first is kept.
     */
    public AlarmEntry add(BAlarmRecord newRec)
    {
      final BAbsTime newTs = newRec.getTimestamp();

      AlarmEntry entry = new AlarmEntry(this, newRec);
      entries.add(entry);

      if (entry.rec.isAcknowledged())
      {
        ackedCount++;
      }
      else if (entry.rec.getAckState() == BAckState.ackPending)
      {
        ackPendingCount++;
      }
      else
      {
        unackedCount++;
      }

      if (mostRecentEntry == null || newTs.isAfter(mostRecentEntry.rec.getTimestamp()))
      {
        mostRecentEntry = entry;
      }

      fireModified();

      return entry;
    }

    public void remove(AlarmEntry entry)
    {
      entries.remove(entry);

      if(entry.rec.isAcknowledged())
      {
        ackedCount--;
      }
      else if (entry.rec.getAckState() == BAckState.ackPending)
      {
        ackPendingCount--;
      }
      else
      {
        unackedCount--;
      }

      // If the removed entry was the newest one, matched by uuid, the remaining entries are
      // rescanned. The first entry seeds the scan and only strictly newer entries replace it, so
      // ties go to the earliest position; an empty list leaves it null.
      if (entry.rec.getUuid().equals(mostRecentEntry.rec.getUuid()))
      {
        final int count = entries.size();
        mostRecentEntry = null;

        for (int i = 0; i < count; i++)
        {
          if(mostRecentEntry == null)
            mostRecentEntry = entries.get(i);

          AlarmEntry existing = entries.get(i);
          if(existing.rec.getTimestamp().isAfter(mostRecentEntry.rec.getTimestamp()))
          {
            mostRecentEntry = existing;
          }
        }
      }

      fireModified();
    }

    public void removeAll()
    {
      entries.clear();
      mostRecentEntry = null;
      ackedCount=unackedCount=ackPendingCount=0;
      fireModified();
    }

    /**
     * Shell sort by column value with gaps n/2, n/4 down to 1, so n=5 uses gaps 2 then 1. For
     * equal keys, an earlier element is shifted right only when it is older than the moving one,
     * so newer records come first in either direction.
     */
    public void sort(ConsoleColumns.Column col, Comparator<? super Object> comparator)
    {
      int i, j, increment;
      Object tempKey;
      AlarmEntry tempValue;

      int n = entries.size();
      for (increment = n / 2; increment >= 1; increment /= 2)
      {
        for (i = increment; i < n; i++)
        {
          tempValue = entries.get(i);
          tempKey = col.getValue(tempValue.rec);
          for (j = i; j >= increment && comparator.compare(tempKey, col.getValue(entries.get(j - increment).rec))<=0; j -= increment)
          {
            if(comparator.compare(tempKey, col.getValue(entries.get(j - increment).rec))==0)
            {
              BAbsTime ts1 = tempValue.rec.getTimestamp();
              BAbsTime ts2 = entries.get(j - increment).rec.getTimestamp();

              if (ts2.isBefore(ts1))
              {
                entries.set(j, entries.get(j - increment));
              }
              else
              {
                break;
              }
            }
            else
            {
              entries.set(j, entries.get(j - increment));
            }
          }
          entries.set(j, tempValue);
        }
      }
    }

    private BOrdList src;
    private List<AlarmEntry> entries;
    private TableModel tableModel;
    private AlarmEntry mostRecentEntry;

    private int ackedCount   =0;
    private int unackedCount =0;
    private int ackPendingCount = 0;

  }

  /**
   * update swaps rec in place, so the uuid index and the list always refer to the same entry
   * object.
   */
  class AlarmEntry
  {
    public AlarmEntry(AlarmList list,BAlarmRecord rec)
    {
      this.list = list;
      this.rec =rec;
    }

    public AlarmList list;
    public BAlarmRecord rec;
  }

  /**
   * Maps each uuid to its entries per source; alarmCount tracks the number of uuid and source
   * pairs stored.
   */
  class UuidList
  {
    public UuidList()
    {
      byUuid = new HashMap<BUuid, HashMap<BOrdList, AlarmEntry>>();
      alarmCount=0;
    }

    /**
     * alarmCount rises on every call, so callers put a pair only when it is absent, as update does
     * through its prior lookup.
     */
    public void put(BUuid uuid, AlarmEntry entry)
    {
      HashMap<BOrdList, AlarmEntry> entries = byUuid.get(uuid);
      if(entries==null)
        entries = new HashMap<BOrdList, AlarmEntry>();
      entries.put(entry.rec.getSource(), entry);
      byUuid.put(uuid, entries);
      alarmCount++;
    }

    public AlarmEntry get(BUuid uuid, BOrdList source)
    {
      HashMap<BOrdList, AlarmEntry> entries = byUuid.get(uuid);
      if(entries == null) return null;
      return entries.get(source);
    }

    /**
     * Returns a new array of the entries for this uuid across all sources, empty when the uuid is
     * unknown, in HashMap iteration order.
     */
    public AlarmEntry[] get(BUuid uuid)
    {
      HashMap<BOrdList, AlarmEntry> entries = byUuid.get(uuid);

      if(entries == null)
        return new AlarmEntry[0];

      Object[] arr = entries.values().toArray();
      AlarmEntry[] returnValue = new AlarmEntry[arr.length];

      for (int i = 0; i < arr.length; i++)
      {
        returnValue[i] =  ((AlarmEntry)arr[i]);
      }

      return returnValue;
    }

    public int size()
    {
      return byUuid.size();
    }

    public int getAlarmCount()
    {
      return alarmCount;
    }

    public void clear()
    {
      byUuid.clear();
      alarmCount=0;
    }

    public void remove(BUuid uuid)
    {
      HashMap<BOrdList, AlarmEntry> entries = byUuid.get(uuid);
      // already removed (e.g. a uuid shared by several sources)
      if(entries == null) return;
      byUuid.remove(uuid);
      // Subtracting the size of the inner map keeps alarmCount equal to the number of pairs after
      // a whole uuid is dropped.
      alarmCount -= entries.size();
    }

    /**
     * Drops only the entry for the given source, keeping the uuid's other sources.
     */
    private void remove(BUuid uuid, BOrdList source)
    {
      HashMap<BOrdList, AlarmEntry> entries = byUuid.get(uuid);
      if(entries == null || entries.remove(source) == null) return;
      alarmCount--;
      if(entries.isEmpty()) byUuid.remove(uuid);
    }

    private HashMap<BUuid, HashMap<BOrdList, AlarmEntry>> byUuid;
    private int alarmCount;
  }

  /**
   * A plain flag, not a counter, so any call with false ends the hold and flushes one deferred
   * refresh.
   */
  private synchronized void setHoldUpdates(boolean val)
  {
    holdUpdates=val;

    if(!holdUpdates)
    {
      if(updatePending)
      {
        updatePending = false;
        updateTable();
      }
    }
  }

  /**
   * While updates are held, only updatePending is set. Both overloads share this flag, and the
   * flush always calls the no-argument form, so a deferred fireEvent value is not kept.
   */
  public synchronized void updateTable()
  {
    if(holdUpdates)
    {
      updatePending=true;
    }
    else
    {
      super.updateTable();
    }
  }

  public synchronized void updateTable(boolean fireEvent)
  {
    if(holdUpdates)
    {
      updatePending=true;
    }
    else
    {
      super.updateTable(fireEvent);
    }
  }

  /**
   * Out-of-range columns are ignored. setInitialSort records the column and direction for later
   * getLastSortColumn reuse, and rows are ordered by each source's newest record.
   */
  public synchronized void sortByColumn(int col, boolean asc)
  {
    if(col<0 || col>=super.getColumnCount()) return;
    setInitialSort(col, asc);
    final ConsoleColumns cols = getColumns();
    ConsoleColumns.Column column=cols.getColumn(col);

    if(asc)
    {
      sortSrcList(column, SortUtil.ASCENDING);
    }
    else
    {
      sortSrcList(column, SortUtil.DESCENDING);
    }
  }

  /**
   * The same shell sort as AlarmList.sort, keyed on each row's newest record. It is not
   * synchronized itself, so it relies on callers such as sortByColumn holding the lock.
   */
  public void sortSrcList(ConsoleColumns.Column col, Comparator<? super Object> comparator)
  {
    int i, j, increment;
    AlarmList tempValue;
    Object tempKey;

    int n = srcList.size();
    for (increment = n / 2; increment >= 1; increment /= 2)
    {
      for (i = increment; i < n; i++)
      {
        tempValue = srcList.get(i);
        tempKey = col.getValue(tempValue.getMostRecentRecord());

        for (j = i; j >= increment && comparator.compare(tempKey, col.getValue(srcList.get(j - increment).getMostRecentRecord()))<=0; j -= increment)
        {
          if(comparator.compare(tempKey, col.getValue(srcList.get(j - increment).getMostRecentRecord())) == 0 )
          {
            BAbsTime ts1 = tempValue.getMostRecentRecord().getTimestamp();
            BAbsTime ts2 = srcList.get(j - increment).getMostRecentRecord().getTimestamp();

            if (ts2.isBefore(ts1))
            {
              srcList.set(j, srcList.get(j - increment));
            }
            else
            {
              break;
            }
          }
          else
          {
            srcList.set(j, srcList.get(j - increment));
          }
        }

        srcList.set(j, tempValue);
      }
    }
  }

  /**
   * Sorts one source's entries and also records the column and direction as the remembered sort.
   */
  public synchronized void sortListByColumn(AlarmList list, int col, boolean asc)
  {
    if(col<0 || col>=super.getColumnCount()) return;
    setInitialSort(col, asc);
    final ConsoleColumns cols = getColumns();
    ConsoleColumns.Column column=cols.getColumn(col);

    if(asc)
    {
      list.sort(column, SortUtil.ASCENDING);
    }
    else
    {
      list.sort(column, SortUtil.DESCENDING);
    }
  }

  protected BConsoleRecipient recip;

  /**
   * srcList sets the row order; bySrc must hold exactly the same lists, keyed by source.
   */
  private List<AlarmList> srcList = new ArrayList<AlarmList>();
  private Map<BOrdList, AlarmList> bySrc = new HashMap<BOrdList, AlarmList>();

  private UuidList byUuid = new UuidList();

  /**
   * updatePending records that a refresh was asked for while holdUpdates was set.
   */
  private boolean holdUpdates = false;
  private boolean updatePending = false;

  BIAlarmServiceView alarmServiceView;

  /**
   * Localizes the ack tags in column 3; it is replaced by init.
   */
  public Context context;

}
