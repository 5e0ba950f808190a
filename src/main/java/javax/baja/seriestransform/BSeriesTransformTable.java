package javax.baja.seriestransform;

import com.tridium.seriestransform.SeriesColumn;
import com.tridium.seriestransform.SeriesTransformColumns;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This abstract base class exists to provide a common implementation for
 * the series transform tables returned by the BGraphNode#resolve methods.
 */

@NiagaraType
public abstract class BSeriesTransformTable
  extends BObject
  implements BITable<BComplex>
{

  //region Type
  @Override
  public Type getType() { return TYPE; }

  /**
   * Static Type instance for this object
   */
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BSeriesTransformTable.class);
  //endregion Type


  public BSeriesTransformTable()
  {
    /* Serialization constructor */
  }

  /**
   * Either argument may be null; getColumns reads the schema without checking it.
   */
  public BSeriesTransformTable(String seriesName, BSeriesSchema schema)
  {
    this.seriesName = seriesName;
    this.seriesSchema = schema;
  }


  @Override
  public final ColumnList getColumns()
  {
    // Columns are built anew from the schema on each call, so they follow the schema given to the
    // constructor in the same field order.
    BSeriesSchema schema = this.getSchema();
    String[] fieldNames = schema.getFieldNames();

    SeriesColumn[] cols = new SeriesColumn[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++)
    {
      String fieldName = fieldNames[i];
      String displayName = schema.getDisplayName(schema.getSlot(fieldName), null);
      BTypeSpec fieldType = schema.getFieldType(fieldName);
      BFacets fieldFacets = schema.getFieldFacets(fieldName);
      // Every column gets 0 for its flags; only the facets come from the schema.
      SeriesColumn col = new SeriesColumn(fieldName, displayName, fieldType.getResolvedType(), 0, fieldFacets);
      cols[i] = col;
    }

    return new SeriesTransformColumns(cols);
  }

  @Override
  public BFacets getTableFacets()
  {
    // Facets for the table as a whole are always empty; facets for each field sit on the columns.
    return BFacets.NULL;
  }

  /**
   * A query filter that should be applied to the table. This allows
   * the cursor() method to internally filter out rows that don't
   * match the IFilter predicate.
   *
   * @param filter
   */
  public final void setFilter(IFilter filter)
  {
    // Only stores the filter; whether rows are really filtered depends on how a subclass builds
    // its cursor.
    this.filter = filter;
  }

  /**
   * @return The filter set on this table by a call to <code>setFilter(IFilter)</code>
   */
  public final IFilter getFilter()
  {
    return filter;
  }

  /**
   * Get the name of this series table.
   *
   * @return The name of the table as passed to the constructor.
   */
  public final String getSeriesName()
  {
    return seriesName;
  }

  /**
   * Get the schema for this table.
   *
   * @return The schema for the table.
   * @see BSeriesSchema
   */
  public final BSeriesSchema getSchema()
  {
    return seriesSchema;
  }

  //Fields
  private IFilter filter;

  private String seriesName;

  private BSeriesSchema seriesSchema;
}
