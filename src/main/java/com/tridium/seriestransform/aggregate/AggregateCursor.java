/*
 * Merges several tables into one stream of rows ordered by their key timestamp. Each table's
 * cursor is wrapped in a MappingCursor tagged with its map key. On every advance, the earliest
 * current timestamp across the wrappers is chosen and each wrapper is asked for its record at that
 * time. The function mappings then combine those records into one reused output record. Exhausted
 * wrappers are closed and dropped, and iteration ends once none remain.
 */
package com.tridium.seriestransform.aggregate;

import com.tridium.seriestransform.SubCursor;
import com.tridium.seriestransform.functions.BFunctionMapping;
import com.tridium.seriestransform.functions.FunctionCursor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.baja.collection.AbstractCursor;
import javax.baja.collection.Row;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Cursor;

/**
 * Cursor that walks several series in timestamp order and applies
 * the function mappings to the records sharing each timestamp.
 */
public class AggregateCursor
  extends FunctionCursor<BComplex>
{

///////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////

  public AggregateCursor(BSeriesSchema schema,
                         BFunctionMapping[] mappings,
                         Map<String, BSeriesTransformTable> tableCollection)
  {
    this(schema, mappings, tableCollection, null);
  }

  public AggregateCursor(BSeriesSchema schema,
                         BFunctionMapping[] mappings,
                         Map<String, BSeriesTransformTable> tableCollection,
                         IFilter filter)
  {
    super(schema.getKeyField());

    this.keyField = schema.getKeyField();
    this.filter = filter;
    this.functions = mappings;

    init(tableCollection);

    // The output record is built once from the schema and reused; advanceCursor clears and refills
    // it for every row.
    currentRecord = createTemplateRecord(schema);
  }

///////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////

  protected void init(Map<String, BSeriesTransformTable> tables)
  {
    for( Map.Entry<String, BSeriesTransformTable> entry : tables.entrySet() )
    {
      BSeriesTransformTable table = entry.getValue();

      Cursor<BComplex> c = table.cursor();
      // The map key becomes the series name under which this table's record is handed to the
      // function mappings.
      subCursors.add(new MappingCursor(c, keyField, entry.getKey()));
    }
  }

  public boolean advanceCursor()
  {
    clearRecord(currentRecord);
    BAbsTime baseTime = getBaseTime();

    // Reset the map
    series.clear();

    // DEFAULT comes back only when every sub-cursor has been removed, which ends iteration.
    if( baseTime.equals(BAbsTime.DEFAULT) )
    {
      return false;
    }

    // Set each series in the map
    for( SubCursor<BComplex> subCursor : subCursors )
    {
      MappingCursor sc = (MappingCursor) subCursor;

      // get returns the record only when its timestamp equals baseTime or the previous record's
      // timestamp; otherwise it returns null and the cursor keeps its record for a later row.
      // Example: series A at t1,t3 and B at t2 give base t1 with B null, then t2 with A null, then
      // t3.
      BComplex record = sc.get(baseTime);

      List<BComplex> records = new LinkedList<>();
      // Each series gets a one-element list, which may hold null.
      records.add(record);

      series.put(sc.getSeriesName(), records);
    }

    if( !series.isEmpty() )
    {
      try
      {
        applySeriesFunction(series, currentRecord, true);
      }
      catch(TransformException e)
      {
        // advanceCursor cannot declare the checked TransformException, so it is rethrown unchecked
        // with the same message.
        throw new BajaRuntimeException(e.getMessage());
      }

      return true;
    }

    currentRecord = null;
    return false;
  }

  public Row<BComplex> row()
  {
    // The row refers to the reused record, so its contents change on the next advance.
    return new SeriesTransformRow<>(getTable(), currentRecord);
  }

  protected void closeCursor()
  {
    // Close all subCursors
    subCursors.forEach(AbstractCursor::close);
  }

  protected BAbsTime getBaseTime()
  {
    BAbsTime timeMarker = BAbsTime.DEFAULT;

    ListIterator<SubCursor<BComplex>> iterator = subCursors.listIterator();

    while(iterator.hasNext())
    {
      SubCursor<BComplex> mc = iterator.next();

      // A SubCursor keeps its held record until get has matched that record's timestamp, so this
      // only moves cursors whose record was already consumed.
      if( !mc.next() )
      {
        // Cursor is out of data, so close it and remove it from the list
        mc.close();
        iterator.remove();
        // After a removal the scan restarts from the first cursor; earlier cursors still hold
        // their records, so checking them again skips no data.
        return getBaseTime();
      }

      BAbsTime timestamp = mc.getTimestamp();

      // The identity test against DEFAULT marks the first cursor seen; later cursors replace the
      // marker only when strictly earlier, so ties keep the first timestamp.
      if( timeMarker == BAbsTime.DEFAULT )
      {
        timeMarker = timestamp;
      }
      else if( timestamp.isBefore(timeMarker) )
      {
        timeMarker = timestamp;
      }
    }

    return timeMarker;
  }

///////////////////////////////////////////////////
// Private classes
///////////////////////////////////////////////////

  /**
   * This class is used to keep a reference to a given series while iterating through the
   * cursors
   */
  protected static class MappingCursor extends SubCursor<BComplex>
  {
    private final String seriesName;

    public MappingCursor(Cursor<BComplex> c, String keyField, String seriesName)
    {
      super(c, keyField);

      this.seriesName = seriesName;
    }

    public String getSeriesName()
    {
      return this.seriesName;
    }
  }

///////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////

  private final List<SubCursor<BComplex>> subCursors = new LinkedList<>();
  private BComplex currentRecord;
  private final Map<String, List<? extends BComplex>> series = new HashMap<>();
  private final String keyField;

}
