/*
 * Holds history records of a single record type in an ordered in-memory list and exposes them as a
 * table. A table is built empty from a record type, which gives it no columns, or by reading a
 * RecordInput stream to its end, which supplies the facets, columns and records. add and insert
 * accept only records whose type is identical to the table's type. cursor walks the live list
 * through RecordCursor, whose rows read each cell through a HistoryColumn. combine drains another
 * table into this one.
 */
package com.tridium.history.collection;

import com.tridium.history.io.RecordInput;
import com.tridium.history.util.BICombinableHistory;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRecordTable is an in memory table of history record objects.
 *
 */
public class BRecordTable extends BObject
  implements BICombinableHistory<BHistoryRecord, BRecordTable>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRecordTable.class);

  public Type getType() { return TYPE; }

  public BRecordTable(Type recType)
  {
    this.recType = recType;
    // With the empty spec array the column loop never runs, so a table built this way has zero
    // columns.
    this.columns = HistoryColumns.getColumns((BStruct)recType.getInstance(), EMPTY_SPEC);
    this.recList = new ArrayList<>(32);
  }

  public BRecordTable(RecordInput in)
    throws IOException
  {
    // Set before any read so that it is in force for every record read below.
    in.setUniqueRecords(true);

    // read object type and instance
    this.recType = in.getObjectType();
    // The prototype instance is used only to resolve the column specs against.
    BHistoryRecord proto = (BHistoryRecord)recType.getInstance();

    // read tableFacets
    tableFacets = in.getTableFacets();

    // read columns
    this.columns = HistoryColumns.getColumns(proto, in.getColumnSpecs());

    // read records
    recList = new ArrayList<>(128);
    BHistoryRecord rec;
    // A null read marks the end of the stream; each object read is cast to BHistoryRecord.
    while ((rec = (BHistoryRecord)in.read()) != null)
      recList.add(rec);
  }

  public Type getObjectType()
    throws IOException
  {
    return recType;
  }

  public void add(BHistoryRecord rec)
  {
    // Exact type identity is required, so a record whose type is a subtype of recType is rejected
    // too.
    if (rec.getType() != recType)
      throw new IllegalArgumentException("Type mismatch: " + rec.getType() + " != " + recType);
    recList.add(rec);
  }

  public void insert(int index, BHistoryRecord rec)
  {
    if (rec.getType() != recType)
      throw new IllegalArgumentException("Type mismatch: " + rec.getType() + " != " + recType);
    // The index must lie in 0..size(), or ArrayList throws IndexOutOfBoundsException.
    recList.add(index, rec);
  }

  public BHistoryRecord get(int index) { return recList.get(index); }

  public BHistoryRecord remove(int index) { return recList.remove(index); }

  public BHistoryRecord[] removeAll()
  {
    // The records are copied out before clearing; an empty table yields a zero-length array.
    BHistoryRecord[] x = recList.toArray(new BHistoryRecord[recList.size()]);
    recList.clear();
    return x;
  }

  public TableCursor<BHistoryRecord> cursor()
  {
    // The cursor shares the live list, so records added or removed afterwards show through it.
    return new RecordCursor(recList);
  }

  public ColumnList getColumns()
  {
    return columns;
  }

  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  public boolean isEmpty()
  {
    return recList.isEmpty();
  }

  public BAbsTime lastTimestamp()
  {
    // Returns the timestamp of the last record in list order, which is not necessarily the latest
    // one, or BAbsTime.NULL when the table is empty.
    return recList.isEmpty() ? BAbsTime.NULL : recList.get(recList.size()-1).getTimestamp();
  }

  public BRecordTable combine(BRecordTable other)
  {
    // Records move from the front of other, keeping their order. If a record's type differs, add
    // throws after that record was already removed from other, and records moved before it stay
    // here.
    while (!other.isEmpty())
      add(other.remove(0));
    return this;
  }

  private class RecordCursor
    extends AbstractTableCursor<BHistoryRecord>
  {
    public RecordCursor(ArrayList<BHistoryRecord> recList)
    {
      super(BRecordTable.this);
      this.recList = recList;
    }

    protected boolean advanceCursor()
    {
      // With index starting at -1 and two records: -1→0 true, 0→1 true, 1→2 false, and later calls
      // stay false because index equals count. On an empty list the first call gives -1→0 and
      // returns false.
      int count = recList.size();
      if (index == count) return false;
      index++;
      return index != count;
    }

    public Row<BHistoryRecord> row()
    {
      // A new row is made on each call, bound to the record at the current index.
      return new AbstractRow<BHistoryRecord>(getTable(), recList.get(index)) {
        public BIObject cell(Column column)
        {
          // The cast holds for the PropertyColumn and PathColumn objects that HistoryColumns
          // builds.
          return ((HistoryColumn)column).get(rowObject());
        }

        public int getCellFlags(Column column)
        {
          return ((HistoryColumn)column).getFlags(rowObject());
        }

        public BFacets getCellFacets(Column column)
        {
          return ((HistoryColumn)column).getFacets(rowObject());
        }

        public Row<BHistoryRecord> safeCopy()
        {
          // The row itself is returned in place of a copy.
          return this;
        }
      };
    }

    final ArrayList<BHistoryRecord> recList;
    /**
     * -1 places the cursor before the first row.
     */
    int index = -1;

  }

  private static final ColumnSpec[] EMPTY_SPEC = new ColumnSpec[0];
  private final Type recType;
  private BFacets tableFacets;
  private ColumnList columns;
  private final ArrayList<BHistoryRecord> recList;

}
