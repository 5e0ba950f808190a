package com.tridium.seriestransform;

import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.nre.util.IFilter;
import javax.baja.registry.TypeInfo;
import javax.baja.seriestransform.SeriesCursor;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * Base for cursors that group series records into time intervals, with helpers for making,
 * clearing and copying records.
 */
public abstract class IntervalSeriesCursor<T extends BComplex>
        extends SeriesCursor<T>
{
  protected IntervalSeriesCursor(BITable<T> series)
  {
    super(series);
  }

  /**
   *  To be overridden by a subclass if the subclass needs access to the time series before initializing
   *  the intervals.
   *
   * Checks to see if there is a timezone defined, and if so, makes sure the timestamp used to initialize
   * values is set correctly
   *
   * @param timeSeries time series whose table facets may supply a time zone
   */
  protected void initTimes(BITable<T> timeSeries)
  {
    // redefine intervals if time zone is supplied
    BFacets tableFacets = timeSeries.getTableFacets();
    // Intervals are remade in the table's time zone at the same instant; without a "TimeZone"
    // facet they stay as they are.
    BTimeZone timezone = (BTimeZone)tableFacets.get("TimeZone", null);

    if (timezone != null)
    {
      if (intervalStartTime != null)
      {
        intervalStartTime = BAbsTime.make(intervalStartTime.getMillis(), timezone);
      }

      if (intervalEndTime != null)
      {
        intervalEndTime = BAbsTime.make(intervalEndTime.getMillis(), timezone);
      }
    }
  }

  protected static BValue getDefaultValue(Type valueType)
  {
    return getDefaultValue(valueType, null);
  }

  /**
   * Numbers reset to NaN and booleans keep their current value when one is given. An abstract type
   * is replaced by the first concrete subtype in the registry; if there is none, getInstance on
   * the abstract type is still called.
   */
  protected static BValue getDefaultValue(Type valueType, BValue currentValue)
  {
    if (valueType.getTypeInfo().is(BNumber.TYPE))
    {
      return BDouble.NaN;
    }
    else if (currentValue != null && valueType.getTypeInfo().is(BBoolean.TYPE))
    {
      return currentValue;
    }
    else if (valueType.isAbstract())
    {
      // sometimes the field is only defined by an abstract type, but the actual use of the property will be overridden by an instance of a
      // concrete subclass of the abstract type.  So, we grab the first concrete subclass in the registry and go from there
      TypeInfo[] concreteTypes = Sys.getRegistry().getConcreteTypes(valueType.getTypeInfo());
      if (concreteTypes.length > 0)
      {
        valueType = concreteTypes[0].getTypeSpec().getResolvedType();
      }
    }
    return valueType.getInstance().asValue();
  }

  /**
   * Create a template of a time series record based on the supplied schema
   *
   * @param recordSchema schema describing the record fields
   * @return a component with one property per schema field, set to its default value
   */
  public static BComponent createTemplateRecord(BSeriesSchema recordSchema)
  {
    BComponent templateRecord = new BComponent();
    String[] fieldNames = recordSchema.getFieldNames();
    for (String fieldName : fieldNames)
    {
      BTypeSpec fieldType = recordSchema.getFieldType(fieldName);
      BFacets fieldFacets = recordSchema.getFieldFacets(fieldName);
      BValue defaultValue = getDefaultValue(fieldType.getResolvedType());
      // Fields are added as dynamic properties, in schema order, with the schema facets.
      templateRecord.add(fieldName, defaultValue, 0, fieldFacets, null);
    }
    return templateRecord;
  }

  /**
   * Resets every property to its default, so numeric fields become NaN and boolean fields keep
   * their value.
   */
  protected static void clearRecord(BComplex record)
  {
    SlotCursor<Property> properties = record.getProperties();
    while (properties.next())
    {
      Property slot = properties.slot().asProperty();
      BValue defaultValue = getDefaultValue(slot.getType(), properties.get().asValue());
      record.set(slot, defaultValue);
    }
  }

  /**
   * Does nothing when either record is null. Existing destination slots are overwritten; missing
   * ones are added with the source facets.
   */
  protected static void copyRecord(BComplex srcRecord, BComponent dstRecord)
  {
    if (srcRecord == null || dstRecord == null)
    {
      return;
    }

    SlotCursor<Property> properties = srcRecord.getProperties();
    while (properties.next())
    {
      Property slot = properties.slot().asProperty();
      BValue bValue = srcRecord.get(slot);

      String name = slot.getName();
      if (null != dstRecord.get(name))
      {
        // If property exists we can simply replace it
        dstRecord.set(name, bValue);
      }
      else
      {
        // If property doesn't exist we dynamically add it with the src slot's facets
        dstRecord.add(name, bValue, 0, slot.getFacets(), null);
      }
    }
  }


  public static final Logger log = Logger.getLogger("seriesTransform.cursors"); // NOPMD


  protected static final Lexicon lex = Lexicon.make(IntervalSeriesCursor.class); // NOPMD

  protected static final BRelTime THIRTY_MIN = BRelTime.makeMinutes(30);
  protected static final BRelTime FIFTEEN_MIN = BRelTime.makeMinutes(15);
  protected static final BRelTime FIVE_MIN = BRelTime.makeMinutes(5);

  // currently-installed filter
  protected IFilter filter;

  // start time for the interval currently being evaluated
  protected BAbsTime intervalStartTime;

  // end time for the interval currently being evaluated
  protected BAbsTime intervalEndTime;

  // boolean indicating that an interval is currently being processed
  protected boolean intervalDefined;

}
