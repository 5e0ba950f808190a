/*
 * Exposes one record as a table row, reading each cell, flag set and facet set from the record
 * slot named after the column.
 */
package javax.baja.seriestransform;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.Row;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.Slot;

public class SeriesTransformRow<T extends BComplex>
  extends AbstractRow<T>
{
  /**
   * Constructor.
   *
   * @param table
   * @param rowObject
   */
  public SeriesTransformRow(BITable<T> table, T rowObject)
  {
    super(table, rowObject);
  }

//region Row Implementation

  public BIObject cell(Column column)
  {
    BComplex record = rowObject();
    // A null record gives a null cell; the flag and facet methods fall back to 0 and BFacets.NULL
    // the same way.
    if (null == record)
      return null;
    return record.get(column.getName());
  }

  @Override
  public int getCellFlags(Column column)
  {
    BComplex currentRecord = rowObject();
    if (null == currentRecord)
      return 0;

    String name = column.getName();
    // The slot is looked up by column name, so column names must match record slot names.
    Slot slot = currentRecord.getSlot(name);

    return currentRecord.getFlags(slot);
  }

  @Override
  public BFacets getCellFacets(Column column)
  {
    BComplex currentRecord = rowObject();
    if (null == currentRecord)
      return BFacets.NULL;

    String name = column.getName();
    Slot slot = currentRecord.getSlot(name);

    return currentRecord.getSlotFacets(slot);
  }

  @Override
  public Row<T> safeCopy()
  {
    // The row keeps its own copy of the record, so a later change to the original record does not
    // reach it.
    T newCopy = (T) rowObject().newCopy().asComplex();
    return new SeriesTransformRow<T>(getTable(), newCopy);
  }
//endregion
}
