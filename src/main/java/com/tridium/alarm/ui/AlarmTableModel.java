/*
 * Presents one source's alarms from a SourceTableModel.AlarmList. The constructor registers this
 * model with the list and applies the last recorded sort. close detaches it again. Row counts,
 * record lookup and sorting all go to that list, and this model always reports one source.
 */
package com.tridium.alarm.ui;

import java.util.Comparator;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.util.SortUtil;

/**
 * AlarmTableModel
 */
public class AlarmTableModel
  extends ConsoleTableModel
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public AlarmTableModel(ConsoleColumns columns, SourceTableModel.AlarmList alarmList)
  {
    super(columns);

    this.alarmList = alarmList;
    // The model is registered with the list before the initial sort, which is performed by the
    // list itself.
    alarmList.setModel(this);

    // The column and direction last recorded in the base model are reused. An out-of-range column
    // is ignored by the bounds check in sortByColumn.
    sortByColumn(getLastSortColumn(), getLastSortAscending());
  }

////////////////////////////////////////////////////////////////
// ConsoleTableModel methods
////////////////////////////////////////////////////////////////

  public int getAlarmCount()
  {
    return getRowCount();
  }

  public int getSourceCount()
  {
    return 1;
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
    // The row index goes straight to the list without a check here.
    SourceTableModel.AlarmEntry entry = alarmList.getEntry(row);
    return entry.rec;
  }

  public void close()
  {
    super.close();
    // Clearing the list's model reference undoes the registration made in the constructor.
    alarmList.setModel(null);
  }

  /**
   * Sort the console table by the specified
   * column and sort direction.
   */
  public synchronized void sortByColumn(int col, boolean ascending)
  {
    // An invalid column returns before anything is recorded or reordered.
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
      // Reordering is delegated to the list's own sort, given the column and comparator.
      alarmList.sort(column, comparator);
    }
    else {
      comparator = SortUtil.DESCENDING; 
      alarmList.sort(column, comparator);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private SourceTableModel.AlarmList alarmList;
}
