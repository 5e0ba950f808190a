package javax.baja.seriestransform.graph;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.exceptions.SourceException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BTypeSpec;

/**
 * A function that aggregate and rollup nodes apply over series records. Argument fields are named
 * "series.field"; the result goes into one field of the result record.
 */
@NiagaraType
public abstract class BTransformFunction
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransformFunction.class);

  /**
   * The function of the given type.
   */
  public static BTransformFunction getFunction(BTypeSpec spec)
  {
    return (BTransformFunction)spec.getInstance();
  }

  public abstract Type getReturnType();

  public abstract Type[] getArgumentTypes();

  public abstract String getFunctionName();

  public abstract String getFunctionDesc();

  /**
   * A cumulative function can be applied to records one after another (rollup); true by default.
   */
  public boolean isCumulative() { return true; }

  public abstract void applyFunction(Map<String, List<? extends BComplex>> series, String[] srcProps,
                                     Property dstSlot, BComplex resultRecord)
    throws TransformException;

  /** The series part of "series.field" (the whole name when there is no dot). */
  protected static String getSeriesName(String name)
  {
    int dot = name.indexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  /** The field part of "series.field" (the whole name when there is no dot). */
  protected static String getFieldName(String name)
  {
    return name.substring(name.indexOf('.') + 1);
  }

  /** The records of the named series, empty when the series is not there. */
  protected static List<? extends BComplex> getSeriesRecords(Map<String, List<? extends BComplex>> series, String seriesName)
  {
    List<? extends BComplex> records = series.get(seriesName);
    return records == null ? Collections.emptyList() : records;
  }

  /** The units facet of the slot, BUnit.NULL when there is none. */
  protected static BUnit getUnits(Property slot)
  {
    BFacets facets = slot.getFacets();
    Object units = facets == null ? null : facets.get(BFacets.UNITS);
    return units instanceof BUnit ? (BUnit)units : BUnit.NULL;
  }

  /**
   * The number in the destination units; unchanged when either unit is null or both are the same.
   *
   * @throws SourceException when the units cannot be converted into each other.
   */
  protected static BNumber convertToUnits(BNumber value, BUnit from, BUnit to)
    throws SourceException
  {
    if (from == null || to == null || from.isNull() || to.isNull() || from.equals(to)) return value;
    if (!from.isConvertible(to))
      throw new SourceException("cannot convert " + from.getUnitName() + " to " + to.getUnitName());
    return BDouble.make(from.convertTo(to, value.getDouble()));
  }

  /**
   * Set the result into the record's slot, in the number type the slot holds; a null result
   * leaves the slot as it is.
   */
  protected static void setRecordValue(BComplex record, Property slot, BNumber value)
  {
    if (value == null) return;
    BValue current = record.get(slot);
    BValue result = value;
    if (current instanceof BInteger) result = BInteger.make(value.getInt());
    else if (current instanceof BLong) result = BLong.make(value.getLong());
    else if (current instanceof BFloat) result = BFloat.make(value.getFloat());
    else if (current instanceof BDouble) result = BDouble.make(value.getDouble());
    record.set(slot, result);
  }
}
