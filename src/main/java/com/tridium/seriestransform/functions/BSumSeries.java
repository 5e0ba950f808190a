/*
 * Sums numeric fields across named series into one result slot. applyFunction splits each source
 * property into a series name and a field name, then passes each record's value to sumValues.
 * sumValues converts the value to the destination unit and adds it to the running total through
 * addValues. A SourceException sets the running total to NaN, and the final total is written with
 * setRecordValue.
 */
package com.tridium.seriestransform.functions;

import java.util.List;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.exceptions.SourceException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BTransformFunction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * This transform function represents a sum time-series function.
 */
@NiagaraType
public class BSumSeries extends BTransformFunction
{
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSumSeries.class);

  //endregion Type

  @Override
  public Type getReturnType() { return BNumber.TYPE; }

  @Override
  public Type[] getArgumentTypes() { return new Type[] { BNumber.TYPE }; }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFunctionName() { return FUNCTION_NAME; }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFunctionDesc() { return FUNCTION_DESC; }

  /**
   * {@inheritDoc}
   */
  @Override
  public void applyFunction(Map<String, List<? extends BComplex>> series, String[] srcProps, Property dstSlot, BComplex resultRecord) throws TransformException
  {
    // Null means no numeric value has been summed yet, so if no record has a numeric field, null
    // is written to the result.
    BNumber sum = null;
    final BUnit dstUnits = getUnits(dstSlot);
    for (String name : srcProps)
    {
      final String seriesName = getSeriesName(name);
      final String fieldName = getFieldName(name);
      final List<? extends BComplex> records = getSeriesRecords(series, seriesName);
      for (BComplex record : records)
      {
        final Property srcProp = record.getProperty(fieldName);
        try
        {
          final BNumber check = sumValues(sum, record, srcProp, dstUnits);
          // A null or NaN result leaves the previous total in place instead of overwriting it.
          if (check != null && !check.equals(BDouble.NaN))
          {
            sum = check;
          }
        }
        catch (SourceException e)
        {
          // A failing source marks the whole sum as NaN rather than skipping the record.
          sum = BDouble.NaN;
        }
      }
    }
    setRecordValue(resultRecord, dstSlot, sum);
  }

  protected BNumber sumValues(BNumber curSum, BComplex source, Property field, BUnit dstUnits) throws SourceException
  {
    BValue value = source.get(field);
    BFacets facets = field.getFacets();
    // Without facets the unit is BUnit.NULL, and any "units" facet is cast to BUnit.
    final BUnit origUnits = facets != null ? (BUnit) facets.get("units") : BUnit.NULL;
    // Non-numeric values leave the running sum unchanged.
    if (value instanceof BNumber)
    {
      BNumber number = convertToUnits((BNumber) value, origUnits, dstUnits);
      if (null == curSum)
      {
        curSum = number;
      }
      else
      {
        curSum = addValues(number, curSum);
      }
    }
    return curSum;
  }

  protected BNumber addValues(BNumber a, BNumber b)
  {
    if (null == a || null == b || Double.isNaN(a.getNumeric()) || Double.isNaN(b.getNumeric()))
    {
      return BDouble.NaN;
    }
    // The new value's type picks the result type, and b is read through the matching getter; for
    // example, a BInteger 3 with a BDouble total of 2.0 yields BInteger 5.
    if (a instanceof BDouble)
    {
      return BDouble.make(a.getDouble() + b.getDouble());
    }
    else if (a instanceof BFloat)
    {
      return BFloat.make(a.getFloat() + b.getFloat());
    }
    else if (a instanceof BLong)
    {
      return BLong.make(a.getLong() + b.getLong());
    }
    else if (a instanceof BInteger)
    {
      return BInteger.make(a.getInt() + b.getInt());
    }
    // Any other BNumber subclass falls back to double addition.
    return BDouble.make(a.getDouble() + b.getDouble());
  }

  protected static final Lexicon lex = Lexicon.make(BTransformFunction.class);
  private static final String FUNCTION_NAME = lex.getText("functions.name.sumSeries");
  private static final String FUNCTION_DESC = lex.getText("functions.desc.sumSeries");

}
