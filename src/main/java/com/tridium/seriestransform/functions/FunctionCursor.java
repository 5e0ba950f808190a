package com.tridium.seriestransform.functions;

import com.tridium.seriestransform.IntervalSeriesCursor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BTransformFunction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

/**
 * Base cursor for interval functions; subclasses fill the functions array before
 * applySeriesFunction is called.
 */
public abstract class FunctionCursor<T extends BComplex>  extends IntervalSeriesCursor<T>
{
  public FunctionCursor(String keyField)
  {
    super(null);
    this.keyField = keyField;
  }

  protected String getKeyField()
  {
    return keyField;
  }

  /**
   * Apply all functions in {@link #functions} over the provided series values and store the
   * result into a new record.
   * @param series the series values used for the functions
   * @param resultRecord a new record which will be updated with the results of the functions
   * @param allowNonCumulative if set to true, non-cumulative functions will be applied
   * @throws TransformException if applying a function fails
   */
  protected void applySeriesFunction(Map<String, List<? extends BComplex>> series,
    BComplex resultRecord,
    boolean allowNonCumulative)
    throws TransformException
  {
    // An empty or null series leaves the result record untouched, key field included.
    if (null == series || series.isEmpty())
    {
      return;
    }
    // grab a source record so we can set the key field
    Iterator<List<? extends BComplex>> seriesIt = series.values().iterator();
    // The key value is copied from the first record of the first series, so that list must not be
    // empty or next() throws.
    List<? extends BComplex> records = seriesIt.next();
    Iterator<? extends BObject> recordsIt = records.iterator();
    BComplex baseRecord = (BComplex) recordsIt.next();
    resultRecord.set(keyField, baseRecord.get(keyField));
    for (BFunctionMapping fm : functions)
    {
      BTypeSpec functionSpec = fm.getFunctionTypeSpec();
      // get the function from its type spec
      BTransformFunction function = BTransformFunction.getFunction(functionSpec);
      String[] fieldNames = fm.getArgumentFields();
      // output field name
      String resultSlotName = fm.getOutputField();
      Property resultSlot = resultRecord.getProperty(resultSlotName);
      // Non-cumulative functions run only when the caller allows them; cumulative ones always run.
      if (function.isCumulative() || allowNonCumulative)
      {
        // A missing output slot is logged and that mapping is skipped; the remaining functions
        // still run.
        if (null == resultSlot)
        {
          log.severe(lex.getText(ERR_FIELD_NOT_FOUND, new Object[] { resultSlotName }));
          log.severe(lex.getText(ERR_FUNCTION_FAILED, new Object[]{ function.getFunctionName() }));
          continue;
        }
        function.applyFunction(series, fieldNames, resultSlot, resultRecord);
      }
    }
  }

  private final String keyField;

  private static final String ERR_FIELD_NOT_FOUND = "functions.err.fieldNotFound";
  private static final String ERR_FUNCTION_FAILED = "functions.err.failed";

  protected BFunctionMapping[] functions;
}
