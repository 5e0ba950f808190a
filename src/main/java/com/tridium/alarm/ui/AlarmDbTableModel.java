/*
 * Keeps alarm records from a database query in one flat list, one row per record. load empties the
 * list (which refreshes the table), drains the cursor into it, then refreshes once more.
 * sortByColumn records the chosen column and direction, then reorders the list in place with a
 * shell sort on each record's column value. The mutators are synchronized on the model.
 */
package com.tridium.alarm.ui;

import java.util.Comparator;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Cursor;

/**
 * AlarmDbTableModel
 */
public class AlarmDbTableModel
  extends ConsoleTableModel
{
  public AlarmDbTableModel(ConsoleColumns columns)
  {
    super(columns);
  }

////////////////////////////////////////////////////////////////
// ConsoleTableModel methods
////////////////////////////////////////////////////////////////

  /**
   * Load with a database query.
   */
  public synchronized void load(Cursor<BAlarmRecord> cursor)
  {
    // The clear step refreshes the table, so the view shows an empty table before the new rows
    // arrive.
    clear();
    doAdd(cursor);
  }

  public int getAlarmCount()
  {
    return alarmList.size();
  }

  public int getSourceCount()
  {
    // This model always reports -1 sources.
    return -1;
  }

////////////////////////////////////////////////////////////////
// Container methods
////////////////////////////////////////////////////////////////

  private synchronized void doAdd(Cursor<BAlarmRecord> cursor)
  {
    // Records are read until next() returns false. add does not refresh, so the table updates once
    // after the whole cursor is read.
    while (cursor.next()) 
    {
      add(cursor.get());
    }

    updateTable();
  }

  public synchronized void add(BAlarmRecord rec)
  {
    alarmList.add(rec);
  }

  public synchronized void clear()
  {
    alarmList.clear();
    updateTable();
  }

////////////////////////////////////////////////////////////////
// ConsoleTableModel methods
////////////////////////////////////////////////////////////////

  public int getRowCount()
  {
    return alarmList.size();
  }

  public BAlarmRecord getRecord(int row)
  {
    // A row at or past the end returns null instead of throwing.
    if (row < getRowCount())
      return alarmList.get(row);
    else
      return null;
  }

  /**
   * Sort the console table by the specified
   * column and sort direction.
   */
  public synchronized void sortByColumn(int col, boolean ascending)
  {
    // An out-of-range column leaves both the order and the recorded sort unchanged.
    if ((col < 0) || (col >= super.getColumnCount()))
    {
      return;
    }

    setInitialSort(col, ascending);

    ConsoleColumns.Column column = getColumns().getColumn(col);
    Comparator<? super Object> comparator;

    if (ascending)
    {
      comparator = SortUtil.ASCENDING; 
      sort(column, comparator);
    }
    else
    {
      comparator = SortUtil.DESCENDING; 
      sort(column, comparator);
    }
  }

  /**
   * This is a shell sort: the gap starts at n/2 and halves down to 1. Each pass is an insertion
   * sort over records that lie gap apart. For n = 5 the gaps are 2 and then 1, and the final gap-1
   * pass leaves the list fully ordered. Lists of 0 or 1 records skip the loop.
   */
  private void sort(ConsoleColumns.Column col, Comparator<? super Object> comparator)
  {
    int n = alarmList.size();

    for (int incr = n / 2; incr >= 1; incr /= 2)
    {
      for (int i = incr; i < n; i++)
      {
        BAlarmRecord tempValue = alarmList.get(i);
        Object tempKey = col.getValue(tempValue);
        int j = i;

        // A record shifts only while the key compares strictly lower, so an equal value stops the
        // scan.
        while (j >= incr &&
               comparator.compare(tempKey, col.getValue(alarmList.get(j - incr))) < 0)
        {
          alarmList.set(j, alarmList.get(j - incr));
          j -= incr;
        }

        // The saved record fills the slot left by the last shift.
        alarmList.set(j, tempValue);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Array<BAlarmRecord> alarmList = new Array<BAlarmRecord>(BAlarmRecord.class);
}
