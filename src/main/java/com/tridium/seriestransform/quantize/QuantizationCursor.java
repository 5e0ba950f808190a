/*
 * Quantizes a time series while iterating it: each accepted record's key timestamp is replaced by
 * the start of the interval that contains it, and the record is copied into one reusable output
 * record that row() exposes. The constructor settles the interval; for auto, or for a custom
 * interval under one second, makeDefaultInterval scans the series and uses the median gap between
 * timestamps. advanceCursor anchors the first window with makeBaselineTimestamp and initInterval.
 * intervalCalibrated then slides the window with updateIntervalPeriod, or re-anchors it after a
 * gap. Rows must arrive in ascending time order; an earlier timestamp throws.
 */
package com.tridium.seriestransform.quantize;

import com.tridium.seriestransform.IntervalSeriesCursor;
import com.tridium.seriestransform.interval.BSeriesInterval;
import com.tridium.seriestransform.interval.BSeriesIntervalEnum;

import java.util.LinkedList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.nre.util.IFilter;
import javax.baja.nre.util.SortUtil;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Keeps a current window from intervalStartTime (inclusive) to intervalEndTime (exclusive);
 * definedInterval and intervalType can be replaced by makeDefaultInterval, which switches the type
 * to custom.
 */
@SuppressWarnings("unchecked")
public class QuantizationCursor<T extends BComplex>
  extends IntervalSeriesCursor<T>
{
//region Construction
  /**
   * Cursor constructor.
   * 
   * @param schema The series schema
   * @param series The series being traversed
   * @param interval A series interval object specifying the quantization interval
   * @param filter The row predicate (may be null)
   */
  public QuantizationCursor(BSeriesSchema schema,
                            BITable<T>    series,
                            BSeriesInterval interval, 
                            IFilter       filter)
  {
    super(series);
    
    this.timeSeries        = series;
    // definedInterval drives custom and auto windows, the gap test in intervalCalibrated and the
    // day, hour, minute and second rounding choices in makeBaselineTimestamp.
    this.definedInterval   = interval.getTime();
    this.intervalType      = interval.getDesc();
    this.filter            = filter;
    // The inner cursor is opened once here and read by advanceCursor; closeCursor closes it.
    this.innerCursor       = series.cursor();
    this.currentRecord     = createTemplateRecord(schema);
    // keyField and timeSeries must be assigned before initTimes runs, because makeDefaultInterval
    // reads both.
    this.keyField          = schema.getKeyField();
    
    // Time init:
    initTimes();
  }
//endregion Construction

//region Lifecycle
  protected void initTimes()
  {
    initTimes(timeSeries);

    // Test for a valid custom interval setting:
    if (   intervalType != BSeriesIntervalEnum.auto
        && ( (intervalType != BSeriesIntervalEnum.custom) ||
             (definedInterval.getMillis() >= 1000)))
    {
      // Any fixed type counts as defined, but custom counts only at 1000 ms or more; for example,
      // custom 500 ms and auto both fall through to makeDefaultInterval.
      intervalDefined = true;
    }
    else
    {
      intervalDefined = false;
    }
    
    // makeDefaultInterval can leave intervalDefined false when the series is too short to sample;
    // for auto, initInterval tries again later.
    if (!intervalDefined)
    {
      // Get best-fit interval time
      makeDefaultInterval();
    }
  }
  
//endregion Lifecycle
  
//region Cursor operations
  public boolean advanceCursor()
  {
    // Once the inner cursor is exhausted this flag stays false, so later calls return without
    // reading innerCursor again.
    if (!isNextAvailable) return false;
    
    // Advance to find a non-null timestamp.
    while ((isNextAvailable = innerCursor.next()) == true)
    {
      // Skip cells within the time-series that are not records:
      if (! (innerCursor.get() instanceof BComplex))
      {
        continue;
      }
      
      final BComplex record = (BComplex)innerCursor.get();
      
      // Test the row-filter predicate:
      if ((null != filter) && (!filter.accept(record)))
      {
        // Rejected records are skipped.
        continue;
      }
      
      // The key field is read as a BAbsTime; rows with a null or default timestamp are skipped
      // rather than quantized.
      final BAbsTime timestamp = (BAbsTime)record.get(keyField);
      
      if ((null == timestamp) || (timestamp.equals(BAbsTime.DEFAULT)))
      {
        // Invalid timestamp reading:
        continue;
      }
      
      // Only the first usable timestamp anchors the window; later windows come from
      // intervalCalibrated. Example: with fifteenMin, a first time of 10:47:12 gives a window from
      // 10:45:00 to 11:00:00.
      if ((null == intervalStartTime) || (intervalStartTime == BAbsTime.DEFAULT))
      {
        // Set beginning time to a baseline timestamp:
        final BAbsTime base = makeBaselineTimestamp(timestamp);
        
        // Initialize the start of the interval:
        initInterval(base);
      }
      
      // Interval calibration:
      if (intervalCalibrated(timestamp))
      {
        // Important: set to baseline time interval:
        record.set(keyField, intervalStartTime);
        
        // The interval start is written into the source record itself before copyRecord transfers
        // that record into currentRecord, which row() exposes.
        copyRecord(record, currentRecord);
        
        return true;
      }
      else
      {
        // Returning false ends iteration for this call; intervalCalibrated returns false for a
        // timestamp it cannot place, such as one before the start when no end is set.
        return false;
      }
    }
    
    // Reached when the inner cursor runs out; isNextAvailable is now false.
    return false;
  }
//endregion Cursor operations

//region Row operations
  public Row<T> row() 
  { 
    // Wraps currentRecord, the record that each successful advanceCursor refills through
    // copyRecord.
    return new SeriesTransformRow<>(getTable(), currentRecord); 
  }
//endregion Row operations

//region Private methods
  // Cursor ops:
  protected void closeCursor() { innerCursor.close(); }
  
  /**
   * Rounds a timestamp down to the start of its interval, checked from coarsest to finest: year,
   * month, day, hour, then minute, second or millisecond quanta. A nonzero day count in the
   * defined interval rounds to midnight even if the interval also has hours. Returns the timestamp
   * unchanged when no branch applies.
   */
  private BAbsTime makeBaselineTimestamp(BAbsTime timestamp)
  {
    // Yearly rounding:
    if (intervalType == BSeriesIntervalEnum.yearly)
    {
      return BAbsTime.make(timestamp.getYear(), BMonth.january, 1);
    }
    // Monthly rounding:
    else if (intervalType == BSeriesIntervalEnum.monthly)
    {
      return BAbsTime.make(timestamp.getYear(), 
                           timestamp.getMonth(), 
                           1);
    }
    // Daily rounding:
    else if ((intervalType == BSeriesIntervalEnum.daily) || 
              (definedInterval.getDays() > 0))
    {
      return BAbsTime.make(timestamp.getYear(), 
                           timestamp.getMonth(), 
                           timestamp.getDay());
    }
    // Hourly and below interval rounding:
    else
    {
      Context context = null;
      
      // For hourly and finer rounding, a timestamp in daylight time gets a context carrying a
      // timeMode facet, which is passed to each BAbsTime.make below together with the timestamp's
      // own time zone.
      if (timestamp.inDaylightTime()) 
      { 
        final BFacets daylightModeFacet = BFacets.make("timeMode", 3);
        context = new BasicContext(daylightModeFacet);
      }
      
      // Base interval on hour settings:
      if ( (intervalType == BSeriesIntervalEnum.hourly) ||
           (definedInterval.getHours() > 0))
      {
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(),
                             timestamp.getDay(),
                             timestamp.getHour(),
                             0, 0, 0,
                             timestamp.getTimeZone(),
                             context);
      }
      
      else if (intervalType == BSeriesIntervalEnum.thirtyMin)
      {
        // Example: minute 47 with a 30-minute quantum gives 30, so 10:47:12 becomes 10:30:00.
        int minute = getBaseQuantum(timestamp.getMinute(), 30);
        
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(), 
                             timestamp.getDay(), 
                             timestamp.getHour(),
                             minute,
                             0,
                             0,
                             timestamp.getTimeZone(),
                             context);
      }
      
      else if (intervalType == BSeriesIntervalEnum.fifteenMin)
      {        
        final int minute = getBaseQuantum(timestamp.getMinute(), 15);
        
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(), 
                             timestamp.getDay(), 
                             timestamp.getHour(),
                             minute,
                             0,
                             0,
                             timestamp.getTimeZone(),
                             context);
      }
      
      else if (intervalType == BSeriesIntervalEnum.fiveMin)
      {
        final int minute = getBaseQuantum(timestamp.getMinute(), 5);
        
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(), 
                             timestamp.getDay(), 
                             timestamp.getHour(),
                             minute, 
                             0, 
                             0,
                             timestamp.getTimeZone(),
                             context);
      }
      
      else if (definedInterval.getMinutes() > 0)
      {
        // Minute quanta are counted within the hour; with a 15-minute custom interval, 10:47:12
        // becomes 10:45:00.
        final int minute = getBaseQuantum(timestamp.getMinute(), definedInterval.getMinutes());
        
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(), 
                             timestamp.getDay(), 
                             timestamp.getHour(),
                             minute,
                             0,
                             0,
                             timestamp.getTimeZone(),
                             context);
      }
      
      else if (definedInterval.getSeconds() > 0)
      {
        // Seconds are quantized within the minute and the minute is kept; a 10-second interval
        // maps 10:47:37 to 10:47:30.
        final int seconds = getBaseQuantum(timestamp.getSecond(), definedInterval.getSeconds());
        
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(), 
                             timestamp.getDay(), 
                             timestamp.getHour(),
                             timestamp.getMinute(), 
                             seconds,
                             0,
                             timestamp.getTimeZone(),
                             context);
      }
      
      else if (definedInterval.getMillis() > 0)
      {        
        // Only the millisecond part is dropped here.
        return BAbsTime.make(timestamp.getYear(),
                             timestamp.getMonth(), 
                             timestamp.getDay(), 
                             timestamp.getHour(),
                             timestamp.getMinute(), 
                             timestamp.getSecond(), 
                             0,
                             timestamp.getTimeZone(),
                             context);
      }
    }
    
    // Return the original absolute time w/o rounding:
    return timestamp;
  }

  /**
   * Floors quantumValue to a multiple of interval, so (47, 15) gives 45; an interval of 0 returns
   * 0 instead of dividing by zero.
   */
  private static int getBaseQuantum(int quantumValue, int interval)
  {
    if ((interval == 0) || (quantumValue == 0))
      return 0;
    
    return ((quantumValue / interval) * interval);
  }
  
  private boolean intervalCalibrated(BAbsTime timestamp)
  {
    if (null == timestamp) return false;
    
    // With no window set, every timestamp is accepted; with only one bound set, the timestamp is
    // tested against that bound alone.
    if ((intervalStartTime == null) && (intervalEndTime == null))
    {
      return true;
    }
    else if ((intervalStartTime == null) && (intervalEndTime != null))
    {
      if (timestamp.isBefore(intervalEndTime))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if ((intervalStartTime != null) && (intervalEndTime == null))
    {
      // Check if the timestamp is < intervalStart
      if (timestamp.isBefore(intervalStartTime))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    else if ((null != intervalStartTime) && (intervalStartTime.getMillis() <= timestamp.getMillis()) 
                                         && (timestamp.isBefore(intervalEndTime)))
    {
      return true;
    }
    else if (timestamp.getMillis() >= intervalEndTime.getMillis())
    {
      // Check for a gap of more than one interval past the interval end
      if ((timestamp.getMillis() - intervalEndTime.getMillis()) > definedInterval.getMillis())
      {
        // Set a new start time:
        timestamp = makeBaselineTimestamp(timestamp);

        // When the timestamp lies more than one definedInterval past the end, the window is
        // re-anchored at the timestamp's baseline instead of stepping through the empty intervals.
        // Example with 60 s windows ending at 10:01:00: 10:05:10 is 250 s past the end, so a new
        // window starts from its baseline.
        initInterval(timestamp);
      }
      else
      {
        // Advance interval.
        updateIntervalPeriod();
      }
      
      // The recursive call re-tests against the moved window. For example, 10:01:30 against the
      // window from 10:00:00 to 10:01:00 moves the window to 10:01:00 to 10:02:00, and the call
      // returns true.
      return intervalCalibrated(timestamp);
    }
    else if (timestamp.isBefore(intervalStartTime))
    {
      // Sequential times assumed.
      String text = lex.getText("cursors.quantization.interval.unordered", new Object[] { timestamp });
      
      log.severe(text);
      
      // Input must be in ascending time order; an earlier timestamp is logged and stops iteration
      // with an exception.
      throw new RuntimeException(text);
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Sets the window start and derives its end from the interval type; calendar types use nextDay,
   * nextMonth and nextYear, so the window length follows the calendar.
   */
  protected void initInterval(BAbsTime baseSeriesStartTime)
  {
    intervalStartTime = baseSeriesStartTime;

    switch (intervalType.getOrdinal())
    {
      case BSeriesIntervalEnum.AUTO :
      {
        // In this class auto reaches here only when no default interval was found earlier, since a
        // successful makeDefaultInterval switches the type to custom; if the retry also fails,
        // intervalEndTime keeps its previous value.
        if (!intervalDefined)
        {
          makeDefaultInterval();
        }
        
        if (intervalDefined)
        {
          intervalEndTime = intervalStartTime.add(definedInterval);
        }
      }
      break;
      
      case BSeriesIntervalEnum.CUSTOM:
      {
        intervalEndTime = intervalStartTime.add(definedInterval);
      }
      break;
      
      case BSeriesIntervalEnum.FIVE_MIN:
      {
        intervalEndTime = intervalStartTime.add(BRelTime.makeMinutes(5));
      }
      break;
      
      case BSeriesIntervalEnum.FIFTEEN_MIN:
      {
        intervalEndTime = intervalStartTime.add(BRelTime.makeMinutes(15));
      }
      break;
      
      case BSeriesIntervalEnum.THIRTY_MIN:
      {
        intervalEndTime = intervalStartTime.add(BRelTime.makeMinutes(30));
      }
      break;
      
      case BSeriesIntervalEnum.HOURLY:
      {
        intervalEndTime = intervalStartTime.add(BRelTime.HOUR);
      }
      break;
      
      case BSeriesIntervalEnum.DAILY:
      {
        intervalEndTime = intervalStartTime.nextDay();
      }
      break;
      
      case BSeriesIntervalEnum.MONTHLY:
      {
        intervalEndTime = intervalStartTime.nextMonth();
      }
      break;
      
      case BSeriesIntervalEnum.YEARLY:
      {
        intervalEndTime = intervalStartTime.nextYear();
      }
    }
  }
  
  /**
   * Derives an interval from the series itself: it samples the gaps between consecutive key
   * timestamps, takes their median in whole seconds, and stores it as a custom interval.
   */
  protected void makeDefaultInterval()
  {
    // Perform a median scan to determine the series interval.
    final Cursor<T> cursor = timeSeries.cursor();
    // A second cursor only counts rows, stopping at 10000, so that the sample limit can be 10% of
    // that count; the finally block closes both cursors.
    final Cursor<T> sizeCheck = timeSeries.cursor();
    
    List<BRelTime> timeSamples = new LinkedList<>();
    
    try
    {
    // Count the series size for sampling:
    int checkSize = 0;        // Series sampling size (limited if > max)
    int max = 10000;          // Max sampling size 
    
    while (sizeCheck.next() && (++checkSize != max)) ;
       
    // Example: 250 rows give a limit of 25 deltas, while fewer than 10 rows give 0, which leaves
    // no samples and intervalDefined false.
    final int sampleSizeLimit = (int)(checkSize * 0.10); // Sample set will be limited to 10% of the counted size
    
    BAbsTime prevTimestamp = BAbsTime.DEFAULT;
    
    // Sampling for the creation of the temporal interval measurements.
    while (cursor.next() && (timeSamples.size() < sampleSizeLimit))
    {
      final BComplex record = (BComplex)cursor.get();
      final BAbsTime time = (BAbsTime)record.get(keyField);
      
      if (null == time) throw new BajaRuntimeException(ERR_INVALID_SCHEMA);
      
      // The first row only seeds prevTimestamp; deltas start with the second row.
      if (prevTimestamp != BAbsTime.DEFAULT)
      {
        final BRelTime delta = prevTimestamp.delta(time);
       
        // Deltas whose getSeconds() is not positive, such as between equal timestamps, are
        // recorded as one second so that they still count toward the median.
        if (delta.getSeconds() > 0)
        {
          timeSamples.add(delta);
        }
        else
        {
          timeSamples.add(BRelTime.makeSeconds(1));
        }
      }
      
      prevTimestamp = time;
    }
    }
    finally
    {
      cursor.close();
      sizeCheck.close();
    }
    
    final int size = timeSamples.size();
    
    if (size == 0)
    {
      intervalDefined = false;
      
      return;
    }
    
    final BRelTime[] values = new BRelTime[size];
    
    int i = 0;
    for (final BRelTime val : timeSamples)
    {
      values[i] = val;
      i++;
    }
    // Sorting places the median at the middle index or indices.
    SortUtil.sort(values);
    
    BRelTime seconds;
    
    if (size % 2 == 1)
    {
      int index = (int)Math.floor(size / 2);
      
      final BRelTime median = values[index];
      
      // For an odd count, the middle delta is used, rounded up by a second when its millisecond
      // part exceeds 500, so a median of 59.7 s gives 60 s.
      seconds = ((median.getMillisPart() > 500) ? (BRelTime.makeSeconds(median.getSeconds() + 1)) : 
                 (BRelTime.makeSeconds(median.getSeconds())));
    }
    else 
    {
      final BRelTime upper = values[(size / 2)];
      final BRelTime lower = values[(size / 2) - 1];
      
      // For an even count, the two middle deltas are averaged in milliseconds and truncated to
      // whole seconds; for example, 59.0 s and 61.8 s average 60.4 s and give 60 s.
      final long avg = ((upper.getMillis() + lower.getMillis()) / 2);
      final BRelTime realAvg = BRelTime.make(avg);
      
      seconds = BRelTime.makeSeconds(realAvg.getSeconds());
    }
    
    // A result identical to BRelTime.DEFAULT is rejected with the too-small message.
    if (seconds == BRelTime.DEFAULT)
    {
      throw new RuntimeException(ERR_SMALL_INTERVAL);
    }
    
    definedInterval = seconds;
    // Storing the derived interval as custom makes later rounding, window setup and stepping all
    // use definedInterval.
    intervalType = BSeriesIntervalEnum.custom;
    intervalDefined = true;
  }
  
  /**
   * Slides both bounds of the window forward by one period of the current type, keeping its
   * length; intervalCalibrated calls it when a timestamp is at most one interval past the end.
   */
  protected void updateIntervalPeriod()
  {
    switch (intervalType.getOrdinal())
    {
      case BSeriesIntervalEnum.YEARLY:
      {
        intervalStartTime = intervalStartTime.nextYear();
        intervalEndTime = intervalEndTime.nextYear();
      }
      break;
      
      case BSeriesIntervalEnum.MONTHLY:
      {
        intervalStartTime = intervalStartTime.nextMonth();
        intervalEndTime = intervalEndTime.nextMonth();
      }
      break;
      
      case BSeriesIntervalEnum.DAILY:
      {
        intervalStartTime = intervalStartTime.nextDay();
        intervalEndTime = intervalEndTime.nextDay();
      }
      break;
      
      case BSeriesIntervalEnum.CUSTOM:
      {
        intervalStartTime = intervalStartTime.add(definedInterval);
        intervalEndTime = intervalEndTime.add(definedInterval);
      }
      break;
      
      case BSeriesIntervalEnum.THIRTY_MIN:
      {
        intervalStartTime = intervalStartTime.add(THIRTY_MIN);
        intervalEndTime = intervalEndTime.add(THIRTY_MIN);
      }
      break;
                
      case BSeriesIntervalEnum.FIFTEEN_MIN:
      {
        intervalStartTime = intervalStartTime.add(FIFTEEN_MIN);
        intervalEndTime = intervalEndTime.add(FIFTEEN_MIN);
      }
      break;
      
      case BSeriesIntervalEnum.FIVE_MIN:
      {
        intervalStartTime = intervalStartTime.add(FIVE_MIN);
        intervalEndTime = intervalEndTime.add(FIVE_MIN);
      }
      break;
      
      case BSeriesIntervalEnum.HOURLY:
      {
        intervalStartTime = intervalStartTime.add(BRelTime.HOUR);
        intervalEndTime = intervalEndTime.add(BRelTime.HOUR);
      }
      break;
      
      case BSeriesIntervalEnum.AUTO:
      {
        intervalStartTime = intervalStartTime.add(definedInterval);
        intervalEndTime = intervalEndTime.add(definedInterval);
      }
    }
  }
  
  //region Static fields:
  private static final String ERR_SMALL_INTERVAL = lex.getText("cursors.quantization.interval.toosmall");
  // Invalid schema
  private static final String ERR_INVALID_SCHEMA = lex.getText("fault.msg.invalidIntervalSchema");
  //endregion Static fields
  
  //region Fields
  private BComponent currentRecord = new BComponent();
  
  /**
   * The whole series; makeDefaultInterval opens its own cursors on it, separate from innerCursor.
   */
  private final BITable<T> timeSeries;
  
  private final Cursor<T> innerCursor;
  
  /**
   * Name of the schema's key field, which is read as each record's timestamp and overwritten with
   * the interval start.
   */
  private final String keyField;
  
  private BRelTime definedInterval = BRelTime.DEFAULT;
  private BSeriesIntervalEnum intervalType = BSeriesIntervalEnum.auto;
  
  /**
   * Cleared once the inner cursor has no more rows.
   */
  private boolean isNextAvailable = true;
  //endregion Fields
//endregion Private methods
}
