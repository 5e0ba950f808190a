package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortableTableUtil
{
  /**
   * Interface for a model that can be used with sortable tables.
   */
  public static interface Model
  {
    /**
     * Gets the number of columns.
     */
    public int getColumnCount();

    /**
     * Gets the number of rows.
     */
    public int getRowCount();

    /**
     * Gets the sortable row at the specified index.
     *
     * @param index is the row index
     */
    public SortableRow getSortableRow(int index);

    /**
     * Sort by the specified column and direction.
     *
     * @param column        is the column to sort with
     * @param ascending     is true for ascending sort
     */
    public void sortByColumn(int column,
                             boolean ascending);

    /**
     * Gets the column used to sort the table.
     */
    public int getSortColumn();

    /**
     * Gets the direction of the sort.
     */
    public boolean isSortAscending();
  }

  /**
   * Interface for a sortable row.
   */
  public static interface SortableRow
  {
    /**
     * Returns the unique identifier for this particular row.
     */
    public Object getRowId();

    /**
     * Compare this row to another row by column number.
     *
     * @param row       the other row
     * @param column    is the column to sort with
     */
    public int compareToRowForColumn(SortableRow row, int column);
  }

  /**
   * Row comparator for compareToRowForColumn().
   */
  public static class RowComparator
    implements Comparator<SortableRow>
  {

    /**
     * Builds a comparator chain: an optional system comparator, then the sort column, then every
     * other column in index order, all in the model's sort direction.
     */
    public RowComparator(Model sortableModel,
                         Comparator<SortableRow> systemSortComparator)
    {
      // With zero columns, writing index 0 throws; the model must have at least one column.
      int[] rotatedColumnOrder = new int[sortableModel.getColumnCount()];

      // The main sort column is the first one.
      rotatedColumnOrder[0] = sortableModel.getSortColumn();
      int next = 1;
      // The remaining columns follow as they were.
      for (int i = 0; i < rotatedColumnOrder.length; i++)
      {
        if (i != sortableModel.getSortColumn())
        {
          rotatedColumnOrder[next++] = i;
        }
      }
      int offset = 0;
      if (systemSortComparator == null)
      {
        comparators = new ArrayList<Comparator<SortableRow>>();
      }
      else
      {
        // The default comparator ends up first.
        comparators = new ArrayList<Comparator<SortableRow>>();
        comparators.add(systemSortComparator);
        offset = 1;
      }
      // With a system comparator present, column comparators are shifted one slot so the system
      // comparator stays first and always decides before any column does.
      for (int i = offset; i < rotatedColumnOrder.length + offset; i++)
      {
        comparators.add(i, new ColumnComparator(rotatedColumnOrder[i - offset],
                                                sortableModel.isSortAscending()));
      }
    }

    /**
     * Compare the two rows.  All defined comparators are tried
     * in turn until one returns a non-zero result (meaning the
     * ordering is decided).
     *
     * @param   sr1   the first row
     * @param   sr2   the second row
     */
    public int compare(SortableRow sr1, SortableRow sr2)
    {
      int result = 0;
      for (int i = 0; i < comparators.size()
           && result == 0; i++)
      {
        result = comparators.get(i).compare(sr1, sr2);
      }
      return result;
    }

    private List<Comparator<SortableRow>> comparators;
  }

  /**
   * Row ordering by column contents.
   */
  private static class ColumnComparator
    implements Comparator<SortableRow>
  {

    public ColumnComparator(int columnToSort,
                            boolean sortAscending)
    {
      comparatorSortColumn = columnToSort;
      comparatorAscending = sortAscending;
    }

    /**
     * Compare the two rows by the sort column, in the sort direction.
     *
     * @param   sr1   the first row
     * @param   sr2   the second row
     */
    public int compare(SortableRow sr1, SortableRow sr2)
    {
      int sortDirection = comparatorAscending ? 1 : -1; // 1 for ascending, -1 for descending
      // Descending order just negates the row's comparison, so ties stay zero and fall through to
      // the next comparator.
      return sortDirection * sr1.compareToRowForColumn(sr2, comparatorSortColumn);
    }

    private int comparatorSortColumn;
    private boolean comparatorAscending;
  }

  /**
   * Row ordering by original row order.
   */
  public static class OriginalOrderComparator
    implements Comparator<SortableRow>
  {

    /**
     * Records each row's index at construction time; rows added later are unknown to it.
     */
    public OriginalOrderComparator(Model sortableModel)
    {
      if (sortableModel != null)
      {
        for (int i = 0; i < sortableModel.getRowCount(); i++)
        {
          SortableRow row = sortableModel.getSortableRow(i);
          // Duplicate row ids keep the later index.
          sequenceMapById.put(row.getRowId(), i);
        }
      }
    }

    /**
     * Compare the two rows by their original order.
     *
     * @param   r1   the first row
     * @param   r2   the second row
     */
    public int compare(SortableRow r1, SortableRow r2)
    {
      Integer s1 = sequenceMapById.get(r1.getRowId());
      Integer s2 = sequenceMapById.get(r2.getRowId());
      // Rows with no recorded position sort before known rows, and two unknown rows compare equal.
      if (s1 == null)
      {
        if (s2 == null)
        {
          return 0;
        }
        else
        {
          return -1;
        }
      }
      if (s2 == null)
      {
        return 1;
      }
      return s1.compareTo(s2);
    }

    Map<Object, Integer> sequenceMapById = new HashMap<Object, Integer>();

  }


}
