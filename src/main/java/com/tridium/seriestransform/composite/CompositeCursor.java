package com.tridium.seriestransform.composite;

import com.tridium.seriestransform.IntervalSeriesCursor;
import com.tridium.seriestransform.SubCursor;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.baja.collection.AbstractCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * Cursor for the composite filter
 *
 */
public class CompositeCursor
  extends IntervalSeriesCursor<BComplex>
{

  /**
   * Construct the cursor
   *
   * @param schema the schema of the derived series
   * @param compositeMappings the sub tables and their property mappings
   * @param filter unused, no filter is applied
   * @param table the table this cursor belongs to
   */
  public CompositeCursor(BSeriesSchema schema, CompositeMapping[] compositeMappings, IFilter filter, BITable<BComplex> table )
  {
    // The filter argument is ignored and the field is always null, so every aligned record is
    // emitted.
    super( table );

    keyField = schema.getKeyField();
    this.filter = null;
    this.currentRecord = createTemplateRecord(schema);
    createSubCursors(compositeMappings);
  }

  private void createSubCursors(CompositeMapping[] mappings)
  {
    for (CompositeMapping mapping : mappings)
    {
      BSeriesTransformTable table = mapping.getTable();
      Map<String,String> propertyMappings = mapping.getPropertyMappings();

      String keyField = table.getSchema().getKeyField();
      subCursors.add( new MappingCursor( table.cursor(), keyField, propertyMappings) );
    }
  }

  @Override
  public boolean advanceCursor()
  {
    BAbsTime baseTime = getBaseTime();

    // DEFAULT marks that every sub cursor is exhausted, which ends the composite series.
    if(baseTime.equals(BAbsTime.DEFAULT))
    {
      return false;
    }

    // Clearing first stops values from a sub cursor that has no record at this time from carrying
    // over from the previous step.
    clearRecord(currentRecord);
    currentRecord.set(keyField, baseTime);

    // For each sub cursor take its record for the baseTime and copy the mapped properties.
    for (SubCursor<BComplex> subCursor : subCursors)
    {
      MappingCursor mappingCursor = (MappingCursor)subCursor;
      BComplex record = mappingCursor.get( baseTime );
      Map<String,String> propMappings = mappingCursor.getMappings();

      // A sub cursor with no record at the base time contributes nothing, leaving its mapped
      // properties cleared for this row.
      if (null==record) continue;

      // copy all mapped properties into this derived series
      for (Map.Entry<String,String> entry : propMappings.entrySet())
      {
        String srcPropName = entry.getValue();

        // Keys of the mapping are destination names on the template record and values are source
        // names on the sub record, as stored by CompositeMapping.addPropertyMapping.
        Property property = currentRecord.getProperty(entry.getKey());

        // Facets are read from the template property before the set and put back afterwards so the
        // output keeps the template's facets.
        BFacets facets = property.getFacets();
        BValue value   = record.get(srcPropName);
        currentRecord.set(entry.getKey(), value);
        Slot slot = currentRecord.getSlot(entry.getKey());
        currentRecord.setFacets(slot,facets);
      }
    }

    // send out the adjusted record
    return true;
  }

  @Override
  public Row<BComplex> row()
  {
    return new SeriesTransformRow<>( getTable(), currentRecord );
  }

  @Override
  protected void closeCursor()
  {
    subCursors.forEach(AbstractCursor::close);
  }

  /**
   * Advances every remaining sub cursor once and returns the earliest timestamp among them, or
   * DEFAULT when none remain.
   */
  private BAbsTime getBaseTime()
  {
    // get the smallest current timestamp from all of the sub cursors,
    // for consistancy across all sub tables.
    BAbsTime timeMarker = BAbsTime.DEFAULT;
    ListIterator<SubCursor<BComplex>> iterator = subCursors.listIterator();
    while( iterator.hasNext() )
    {
      MappingCursor mappingCursor = (MappingCursor) iterator.next();
      // An exhausted sub cursor is dropped and the scan restarts, so cursors already advanced in
      // this pass are advanced again; the recursion depth is bounded by the number of sub cursors.
      if( !mappingCursor.next() )
      {
        mappingCursor.close();
        iterator.remove();
        return getBaseTime();
      }

      BAbsTime timestamp = mappingCursor.getTimestamp();
      // The identity test against DEFAULT detects the first timestamp seen; after that only a
      // strictly earlier one replaces it.
      if( timeMarker == BAbsTime.DEFAULT ||
        ( timestamp.isBefore( timeMarker ) ) )
      {
        timeMarker = timestamp;
      }
    }
    return timeMarker;
  }

  protected static class MappingCursor
    extends SubCursor<BComplex>
  {
    private final Map<String,String> propMappings;

    public MappingCursor(Cursor<BComplex> cursor, String keyField, Map<String,String> propMappings)
    {
      super(cursor, keyField);
      this.propMappings = propMappings;
    }

    public Map<String,String> getMappings()
    {
      return propMappings;
    }
  }

  /**
   * LinkedList keeps the iterator removal in getBaseTime cheap.
   */
  private final List<SubCursor<BComplex>> subCursors = new LinkedList<SubCursor<BComplex>>();
  private final String keyField;
  private final BComponent currentRecord;  // (keyField,templateProp,templateProp,...)
}
