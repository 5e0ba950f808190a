package com.tridium.seriestransform.rollup;

import com.tridium.seriestransform.functions.BFunctionMapping;
import com.tridium.seriestransform.functions.FunctionCursor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.nre.util.IFilter;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Cursor that groups the records of a series into rollup intervals and
 * applies the series functions to the records of each interval.
 */
public class RollupCursor extends FunctionCursor<BComplex>
{
  /**
   * Constructs a rollup Cursor for a Series.
   * When complete, cursor should be closed.
   *
   * @param schema        the schema describing the series table columns
   * @param series        the supporting data for the series
   * @param seriesName    the name of the series (key of the records passed to the functions)
   * @param interval      the interval
   * @param functions     the function mappings applied to each interval
   * @param filter        optional record filter, may be null
   */
  public RollupCursor(BSeriesSchema schema, BITable<BComplex> series, String seriesName, BRollupInterval interval, BFunctionMapping[] functions, IFilter filter)
  {
    // Records are grouped by the schema key field, which must hold a BAbsTime.
    super(schema.getKeyField());
    this.seriesName = seriesName;
    this.interval = interval;
    this.functions = functions;
    this.filter = filter;

    // The inner cursor is opened after initTimes, so a failed interval check throws before any
    // cursor is opened, and this cursor is never returned.
    initTimes(series);
    this.innerCursor = series.cursor();
    // make a record from the output table
    this.record = createTemplateRecord(schema);
  }

  @Override
  protected void initTimes(BITable<BComplex> series)
  {
    // A null interval, or a time below 1000 ms, throws. The check is made even when desc is a
    // fixed interval, so a custom time under one second also blocks for example hourly.
    super.initTimes(series);
    // Check if defined interval is at least one second
    intervalDefined = false;
    if (null != interval)
    {
      BRelTime definedInterval = interval.getTime();
      if (definedInterval.getMillis() >= 1000)
      {
        this.intervalDefined = true;
      }
    }

    if (!intervalDefined)
    {
      throw new BajaRuntimeException("Rollup Cursor: interval not defined.");
    }
  }

  /**
   * Initialize the starting time for CTAP.
   * This time should be the absolute time for the timestamp at or after the
   * start times or when an interval boundary is crossed.
   * @param baseSeriesStartTime timestamp the interval is aligned to
   */
  private void initInterval(BAbsTime baseSeriesStartTime)
  {
    // set start of interval to quantum 0 of minutes, minutes, days, or months
    intervalStartTime = makeBaselineTimestamp(baseSeriesStartTime);
    // The end is found by adding whole calendar steps for daily, monthly and yearly, so the
    // interval length follows month length and daylight saving changes. An ordinal not listed in
    // the switch leaves the end unchanged.
    BRelTime definedInterval = interval.getTime();
    BRollupIntervalEnum desc = interval.getDesc();
    switch (desc.getOrdinal())
    {
      case BRollupIntervalEnum.CUSTOM:
        intervalEndTime = intervalStartTime.add(definedInterval);
        break;
      case BRollupIntervalEnum.FIVE_MIN:
        intervalEndTime = intervalStartTime.add(BRelTime.makeMinutes(5));
        break;
      case BRollupIntervalEnum.FIFTEEN_MIN:
        intervalEndTime = intervalStartTime.add(BRelTime.makeMinutes(15));
        break;
      case BRollupIntervalEnum.THIRTY_MIN:
        intervalEndTime = intervalStartTime.add(BRelTime.makeMinutes(30));
        break;
      case BRollupIntervalEnum.HOURLY:
        intervalEndTime = intervalStartTime.add(BRelTime.HOUR);
        break;
      case BRollupIntervalEnum.DAILY:
        intervalEndTime = intervalStartTime.nextDay();
        break;
      case BRollupIntervalEnum.MONTHLY:
        intervalEndTime = intervalStartTime.nextMonth();
        break;
      case BRollupIntervalEnum.YEARLY:
        intervalEndTime = intervalStartTime.nextYear();
        break;
    }
  }

  /**
   * Makes the base time for a grouping of data.
   * The goal is to catch series samples within the current interval, and then set the samples with the baseline timestamp.
   *
   * @param timestamp     ordained sample recording time
   * @return              timestamp set to some boundary depending on the interval
   */
  private BAbsTime makeBaselineTimestamp(BAbsTime timestamp)
  {
    BRelTime definedInterval = interval.getTime();
    BRollupIntervalEnum desc = interval.getDesc();

    // The branch order matters. Yearly and monthly come first, and a custom time of a day or more,
    // or an hour or more, aligns to the day or hour before any minute or second rounding. With a
    // 90 minute custom time, getHours() is above zero, so 10:47 aligns to 10:00.
    BAbsTime value = timestamp;
    if (desc == BRollupIntervalEnum.yearly)
    {
      value = BAbsTime.make(timestamp.getYear(), BMonth.january, 1);
    } else if (desc == BRollupIntervalEnum.monthly)
    {
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), 1);
    } else if (desc == BRollupIntervalEnum.daily || definedInterval.getDays() > 0) // yyyy-MM-dd hh:mm:ss.SSS
    {
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay());
    } else if (desc == BRollupIntervalEnum.hourly || definedInterval.getHours() > 0) // yyyy-MM-dd hh:mm:ss.SSS
    {
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), 0);
    } else if (desc == BRollupIntervalEnum.thirtyMin)
    {
      int minute = getBaseQuantum(timestamp.getMinute(), 30);
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), minute);
    } else if (desc == BRollupIntervalEnum.fifteenMin)
    {
      int minute = getBaseQuantum(timestamp.getMinute(), 15);
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), minute);
    } else if (desc == BRollupIntervalEnum.fiveMin)
    {
      int minute = getBaseQuantum(timestamp.getMinute(), 5);
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), minute);
    } else if (definedInterval.getMinutes() > 0) // yyyy-MM-dd hh:mm:ss.SSS
    {
      int minute = getBaseQuantum(timestamp.getMinute(), definedInterval.getMinutes());
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), minute);
    } else if (definedInterval.getSeconds() > 0) // yyyy-MM-dd hh:mm:ss.SSS
    {
      int seconds = getBaseQuantum(timestamp.getSecond(), definedInterval.getSeconds());
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), timestamp.getMinute(), seconds, 0);

    } else if (definedInterval.getMillis() > 0) // yyyy-MM-dd hh:mm:ss.SSS
    {
      value = BAbsTime.make(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(), timestamp.getMinute(), timestamp.getSecond(), 0);
    }
    return value;
  }

  /**
   * Rounds down to a multiple of the interval, for example minute 47 with interval 15 gives 45. A
   * zero value or zero interval gives 0.
   */
  private static int getBaseQuantum(int quantumValue, int interval)
  {
    if (interval == 0 || quantumValue == 0) return 0;
    return (quantumValue / interval) * interval;
  }

  /**
   * Update the interval progress to include the next contiguous range of records.
   */
  private void updateIntervalPeriod()
  {
    BRollupIntervalEnum desc = interval.getDesc();

    switch (desc.getOrdinal())
    {
      case BRollupIntervalEnum.CUSTOM:
      {
        BRelTime definedInterval = interval.getTime();
        // Start and end move by the same step, so the length of the interval stays as set in
        // initInterval.
        intervalStartTime = intervalStartTime.add(definedInterval);
        intervalEndTime = intervalEndTime.add(definedInterval);
      }
      break;
      case BRollupIntervalEnum.FIVE_MIN:
        intervalStartTime = intervalStartTime.add(FIVE_MIN);
        intervalEndTime = intervalEndTime.add(FIVE_MIN);
        break;
      case BRollupIntervalEnum.FIFTEEN_MIN:
        intervalStartTime = intervalStartTime.add(FIFTEEN_MIN);
        intervalEndTime = intervalEndTime.add(FIFTEEN_MIN);
        break;
      case BRollupIntervalEnum.THIRTY_MIN:
        intervalStartTime = intervalStartTime.add(THIRTY_MIN);
        intervalEndTime = intervalEndTime.add(THIRTY_MIN);
        break;
      case BRollupIntervalEnum.HOURLY:
        intervalStartTime = intervalStartTime.add(BRelTime.HOUR);
        intervalEndTime = intervalEndTime.add(BRelTime.HOUR);
        break;
      case BRollupIntervalEnum.DAILY:
        intervalStartTime = intervalStartTime.nextDay();
        intervalEndTime = intervalEndTime.nextDay();
        break;
      case BRollupIntervalEnum.MONTHLY:
        intervalStartTime = intervalStartTime.nextMonth();
        intervalEndTime = intervalEndTime.nextMonth();
        break;
      case BRollupIntervalEnum.YEARLY:
        intervalStartTime = intervalStartTime.nextYear();
        intervalEndTime = intervalEndTime.nextYear();
        break;
    }
  }

  /**
   * Advance to the next boundary quantum and apply series accumulation functions.
   * A held-over prevRecord beyond the current interval range starts a new interval.
   */
  public boolean advanceCursor()
  {
    seriesRecords.clear();
    String keyField = getKeyField();
    clearRecord(record);

    // A record held over from the last pass is placed again. If it lies at or past the current end,
    // the interval is realigned to it and empty intervals are skipped. Records before the previous
    // end are dropped.
    if (null != prevRecord)
    {
      BAbsTime timestamp = (BAbsTime) prevRecord.get(keyField);
      if (!timestamp.isBefore(intervalEndTime)) initInterval(timestamp);
      if (timestamp.isAfter(prevIntervalEndtime) || timestamp.equals(prevIntervalEndtime))
      {
        if (null == filter || (null != filter && filter.accept(prevRecord)))
        {
          seriesRecords.add(prevRecord);
        }
      }
      prevRecord = null;
    }
    // Fills the list up to the first record at or after the interval end, and holds that record in
    // prevRecord for the next call.
    getIntervalSeries(seriesRecords);
    // An interval whose records were all rejected by the filter is passed over while data remains.
    while (seriesRecords.isEmpty() && null != prevRecord)
    {
      BComplex held = prevRecord;
      prevRecord = null;
      BAbsTime heldTime = (BAbsTime) held.get(keyField);
      updateIntervalPeriod();
      if (!heldTime.isBefore(intervalEndTime)) initInterval(heldTime);
      if (null == filter || filter.accept(held))
      {
        seriesRecords.add(held);
      }
      getIntervalSeries(seriesRecords);
    }
    if (log.isLoggable(Level.FINE))
    {
      traceSeriesData(seriesRecords);
    }
    // An empty interval ends the cursor once no records remain.
    if (seriesRecords.isEmpty())
    {
      return false;
    }
    rollupMap.clear();
    // Cumulative functions take records keyed by series name, and the one list is reused on every
    // pass.
    rollupMap.put(seriesName, seriesRecords);

    try
    {
      applySeriesFunction(rollupMap, record, false);
    }
    catch (TransformException e)
    {
      throw new BajaRuntimeException(e.getMessage(), e.getCause());
    }
    //------------------------------------------------------------------
    // ensure the eo timestamp is set to the baseline timestamp in this quantum
    //    e.g. average eo rollups to sampleTimestamp = 12:00
    //------------------------------------------------------------------
    record.set(keyField, intervalStartTime);
    // A copy of the end is kept, with its time zone, before updateIntervalPeriod moves the end
    // forward, so the next pass can tell whether the held record belongs there.
    prevIntervalEndtime = BAbsTime.make(intervalEndTime.getMillis(),
      intervalEndTime.getTimeZone());

    updateIntervalPeriod();
    return true;
  }

  /**
   * @return a new {@link SeriesTransformRow} for the output series.
   */
  public Row<BComplex> row()
  {
    return new SeriesTransformRow<>(getTable(), this.record);
  }

  /**
   * Close
   */
  protected void closeCursor()
  {
    innerCursor.close();
  }

  /**
   * Collect the records of the current interval. The first record at or after
   * the interval end is held in prevRecord for the next interval.
   * @param seriesRecords list receiving the records of the current interval
   */
  private void getIntervalSeries(List<BComplex> seriesRecords)
  {
    String keyField = getKeyField();

    while (innerCursor.next())
    {
      // precondition only process aggregates
      Object next = innerCursor.get();
      if (!(next instanceof BComplex)) continue;
      // A copy is taken because the record is kept in the list or in prevRecord after the inner
      // cursor has moved on.
      BComplex record = (BComplex) ((BComplex) innerCursor.get()).newCopy();
      BAbsTime timestamp = (BAbsTime) record.get(keyField);

      // skip records without a timestamp
      if (null == timestamp) continue;

      //------------------------------------------------------------------
      // forward iteration from the previous interval, series is time ordinate
      // concatenate valid data
      //------------------------------------------------------------------
      if (null == intervalStartTime || intervalStartTime == BAbsTime.DEFAULT)
      {
        initInterval(timestamp);
      }
      // The interval end is exclusive. A record exactly at the end opens the next interval.
      if (timestamp.equals(intervalEndTime) || timestamp.isAfter(intervalEndTime))
      {
        prevRecord = record;
        return;
      }
      else if (timestamp.isBefore(intervalEndTime))
      {
        if (null == filter || (null != filter && filter.accept(record)))
        {
          seriesRecords.add(record);
        }
        continue;
      }
      prevRecord = null;
    }
  }


  /**
   * Log information contained in the series records in CSV format.
   * @param seriesRecords series records to parse
   */
  private void traceSeriesData(List<BComplex> seriesRecords)
  {
    log.fine("--- Rollup Cursor ---");
    log.fine("start interval: " + intervalStartTime.encodeToString());
    log.fine("end interval:   " + intervalEndTime.encodeToString());
    log.fine("Record count:   " + seriesRecords.size());

    log.fine("Record Times:");

    // The header is taken from the properties of the first record only, so records of other shapes
    // are not aligned with it.
    StringJoiner header = new StringJoiner(",");
    StringBuilder contents = new StringBuilder();
    boolean first = true;
    for (BComplex seriesRecord : seriesRecords)
    {
      BComplex record = seriesRecord;
      SlotCursor<Property> properties = record.getProperties();
      StringJoiner joiner = new StringJoiner(",");
      while (properties.next())
      {
        Property property = properties.property();
        BValue bValue = record.get(property);
        if (first)
        {
          header.add(property.getName());
        }
        joiner.add(bValue.toString());
      }
      joiner.add("\n");
      contents.append(joiner.toString());
      first = false;
    }
    log.fine(header.toString());
    log.fine(contents.toString());

  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /**
   * Data records for the Series Property in each timestamp range of a quantum
   */
  private final List<BComplex> seriesRecords = new LinkedList<>();

  private final BComponent record;

  protected BComplex prevRecord;

  private BAbsTime prevIntervalEndtime;

  private final String seriesName;

  /**
   * Definition for the rollup polymorphic behavior
   */
  private final BRollupInterval interval;

  /**
   * Rollup series re-written as a map for the purposes of cumulative series transform function
   */
  private final Map<String, List<? extends BComplex>> rollupMap = new HashMap<>();

  /**
   * Cursor over the input series
   */
  private final Cursor<BComplex> innerCursor;
}
