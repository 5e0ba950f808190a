package com.tridium.seriestransform.timeshift;

import com.tridium.seriestransform.SeriesColumn;

import java.util.LinkedList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeShiftNode
 */

@NiagaraType
@NiagaraProperty(
  name = "shift",
  type = "BRelTime",
  defaultValue = "BRelTime.DEFAULT"
)
public class BTimeShiftNode extends BGraphNode
{
  /*
  <!--BAJADOC-->
  The <code>BTimeShiftNode</code> takes a series of table rows, shifts the timestamp value
  by a signed <code>BRelTime</code> value, and returns a table containing the shifted rows.
  <!--/BAJADOC-->
  */

  //region Property "shift"

  /**
   * Slot for the <code>shift</code> property.
   */
  public static final Property shift = newProperty(0, BRelTime.DEFAULT, null);

  /**
   * Get the <code>shift</code> property.
   */
  public BRelTime getShift() { return (BRelTime)get(shift); }

  /**
   * Set the <code>shift</code> property.
   */
  public void setShift(BRelTime v) { set(shift, v, null); }

  //endregion Property "shift"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTimeShiftNode.class);

  //endregion Type

  //region Series Implementation

  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs, GraphNodeParams params, BOrd base)
  {
    // Create a new table on top of the source table to shift the time
    List<BTimeShiftTable> results = new LinkedList<>();

    // Each input table gets its own shifting wrapper, so the output has exactly as many tables as
    // the inputs, in the same order; no inputs gives an empty array.
    for (BSeriesTransformTable table : inputs)
    {
      // Name, schema and shift are read again for every table, so a shift changed in the middle of
      // a resolve can differ between tables.
      BTimeShiftTable filterTable = new BTimeShiftTable(getName(), getSchema(), getShift(), table);
      results.add(filterTable);
    }

    return results.toArray(new BSeriesTransformTable[results.size()]);
  }

  @Override
  public BSeriesSchema doGetSchema()
  {
    // Get the column information
    BSeriesSchema schema = new BSeriesSchema();
    // Fallback schema, holding only the timestamp column, returned when nothing is linked in.
    schema.add(SeriesColumn.COL_TIMESTAMP, BAbsTime.TYPE.getTypeSpec(), 0,
               BFacets.make("min", BAbsTime.DEFAULT), null);

    // Take the first source, assumption is there's just one source for time shift.
    BGraphNode[] inputSources = getSources();
    // Only the first source counts; the schema of any other linked source is ignored.
    if (inputSources.length > 0)
    {
      BGraphNode src = inputSources[0];
      // The shift does not change column names or types, so the schema of the source is passed
      // through as is.
      return src.getSchema();
    }
    return schema;
  }

  @Override
  public void doCheckSchema()
  {
    // The schema doesn't change, so this should always be 'ok'
    getTransformInputs().setStatus(BStatus.ok);
    // Always reports ok, since this node adds no column rules of its own that could fail.
    getTransformInputs().setValue("schema");
  }

  //endregion Series Implementation

  //region Misc

  public BIcon getIcon()
  {
    // The icon ord is kept in the lexicon rather than fixed here, so it can be changed without
    // touching code.
    String iconsrc = lex.getText("timeshift.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }
  //endregion Misc

}
