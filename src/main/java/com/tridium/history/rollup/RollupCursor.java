package com.tridium.history.rollup;

import javax.baja.collection.AbstractCursor;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;
import javax.baja.timezone.BTimeZone;

/**
 * RollupCursor handles iterating and applying rollup value types.
 * RollupCursor is responsible for resetting the RollupValue when the rollup interval changes.
 */
public class RollupCursor extends AbstractCursor<BHistoryRecord>
{
    public RollupCursor(RollupValue rollupVal, BITable<BHistoryRecord> collection, BRollupInterval interval)
    {
        // The BRelTime constructor runs first with DEFAULT, so the first bucket is built from the
        // default relative time before the enum interval is set.
        this(rollupVal, collection, BRelTime.DEFAULT);
        rollupInterval = interval;
        // This step moves the start to the old end and sets the first calendar-sized bucket end,
        // replacing the default-length bucket.
        if(incrementEnd != null) incrementTimeIntervals();
        // The first bucket is clipped so it never runs past the table's end time.
        if(endTime != null && !endTime.isNull() && incrementEnd != null && incrementEnd.isAfter(endTime))
            incrementEnd = (BAbsTime)endTime.newCopy();
    }

    public RollupCursor(RollupValue rollupVal, BITable<BHistoryRecord> collection, BRelTime rollupInterval)
    {
        this.rollupVal = rollupVal;
        this.collection = collection;
        this.rollupTimeOffset = rollupInterval;

        BTimeZone timezone=null;
        if(collection != null)
        {
          BFacets tableFacets = collection.getTableFacets();
          // A time zone facet, when present, is applied to all computed bounds at the end of
          // construction.
          timezone = (BTimeZone)tableFacets.get("TimeZone", null);
          startTime = (BAbsTime)tableFacets.get("startTime", BAbsTime.NULL);
          endTime = (BAbsTime)tableFacets.get("endTime", BAbsTime.NULL);
          // Explicit query bounds are preferred; first and last record timestamps are the
          // fallback.
          if(startTime.isNull())
          {
            startTime = (BAbsTime)tableFacets.get("firstTimestamp", BAbsTime.NULL);
          }
          if(endTime.isNull())
          {
            endTime = (BAbsTime)tableFacets.get("lastTimestamp", BAbsTime.NULL);
          }
        }

        // collection is dereferenced here, so a null collection throws even though the block above
        // checks it.
        c = collection.cursor();

        // The fallback scan assumes ascending timestamps: the first record found is the start and
        // the last is the end.
        if(startTime.isNull() || endTime.isNull())
        {
          // if we have the start and end time that's great but if not
          // do a quick scan of the history and determine it
          while(c.next())
          {
            if(c.get()!=null)
            {
              BAbsTime timestamp = ((BHistoryRecord)c.get()).getTimestamp();

              if(startTime.isNull())
              {
                startTime = timestamp;
                // With a known end, the scan stops at the first record because only the start was
                // missing.
                if(!endTime.isNull()) break;
              }

              endTime = timestamp;
            }
          }

          // reset the cursor
          c = collection.cursor();
        }

        if(!startTime.isNull() && !endTime.isNull())
        {
          incrementStart = (BAbsTime)startTime.newCopy();
          incrementEnd = incrementStart.add(rollupInterval);
          if(incrementEnd.isAfter(endTime))
              incrementEnd = (BAbsTime)endTime.newCopy();
          // newTimestamp starts one interval before the start, so no real record matches it on the
          // first bucket.
          newTimestamp = incrementStart.subtract(rollupInterval);
        }

        if(timezone!=null)
        {
          if(startTime!=null && !startTime.isNull()) startTime = BAbsTime.make(startTime.getMillis(), timezone);
          if(endTime!=null && !endTime.isNull()) endTime = BAbsTime.make(endTime.getMillis(), timezone);
          if(incrementStart!=null && !incrementStart.isNull()) incrementStart = BAbsTime.make(incrementStart.getMillis(), timezone);
          if(incrementEnd!=null && !incrementEnd.isNull()) incrementEnd = BAbsTime.make(incrementEnd.getMillis(), timezone);
          if(newTimestamp!=null && !newTimestamp.isNull()) newTimestamp = BAbsTime.make(newTimestamp.getMillis(), timezone);
        }
    }

    protected boolean advanceCursor()
    {
        // A start after the end, or bounds never found, means there is nothing to roll up.
        if(startTime == null || endTime == null || startTime.isNull() || endTime.isNull() || startTime.isAfter(endTime))
        {
            return false; // Nothing to roll up
        }

        // NONE emits one rollup record per source record, with start and end both set to that
        // record's time.
        if(rollupInterval == BRollupInterval.none)
        {   // Special case,  if we are going to the base resolution, don't collect, roll up, and then calculate,
            // just calculate simple statistics for each value, which is the rollup value...
            while (c.next())
            {
                if(c.get() != null)
                {
                    BAbsTime timestamp = ((BHistoryRecord)c.get()).getTimestamp();
                    rollupVal.reset();
                    rollupVal.addElement((BHistoryRecord)c.get());
                    currentRecord = rollupVal.getValue(timestamp, timestamp);
                    return true;
                }
            }
            return false;
        }

        // Limit to the last incrementEnd which should be endTime incremented to equal the last iteration
        // Don't process data beyond the end
        boolean continueLooking = true;
        // This branch runs once, for the partial bucket past endTime; skipLastIteration starts
        // true so it is skipped until a full bucket reaches endTime exactly.
        if(incrementEnd.isAfter(endTime) && !skipLastIteration)
        {
            // Check to see if real query still has data...
            if(lastRecord != null)
            {
                BAbsTime timestamp = lastRecord.getTimestamp();
                if(timestamp.isAfter(endTime))
                {
                    continueLooking = false;
                }
                else if(timestamp.isAfter(incrementStart) && !timestamp.equals(newTimestamp)) // time is OK
                {
                    rollupVal.addElement(lastRecord);
                    lastRecord = null;
                }
                else
                {
                    // Therefore we must be less than incrementStart, first time, or
                    // timestamp.equals(newTimestamp)
                    lastRecord = null;
                }
            }

            if(continueLooking)
            {
                while(c.next())
                {
                    if(c.get() != null)
                    {
                        BAbsTime timestamp = ((BHistoryRecord)c.get()).getTimestamp();
                        if(timestamp.isAfter(endTime))
                        {
                            // The first record past the bound is held over, because the cursor
                            // cannot step back, and is checked on the next call.
                            lastRecord = (BHistoryRecord)c.get();
                            break;
                        }
                        if(timestamp.isAfter(incrementStart) && !timestamp.equals(newTimestamp)) // time is OK
                        {
                            rollupVal.addElement((BHistoryRecord)c.get());
                        }
                        else
                        {
                            // Therefore we must be less than incrementStart, first time, or
                            // timestamp.equals(newTimestamp)
                            lastRecord = null;
                        }
                    }
                }
            }

            // Done with the final series, so end it at endTime, calculate, then reset
            newTimestamp = (BAbsTime)BAbsTime.make(endTime.getMillis(), endTime.getTimeZone());
            currentRecord = rollupVal.getValue(incrementStart, newTimestamp);
            rollupVal.reset();
            // Setting this stops the tail branch from running again, so the following call falls
            // through to the end of the series.
            skipLastIteration = true;
            return true;
        }

        if(!incrementEnd.isAfter(endTime))
        {
            // Check to see if real query still has data...
            if(lastRecord != null)
            {
                BAbsTime timestamp = lastRecord.getTimestamp();
                if(timestamp.isAfter(incrementEnd))
                {
                    continueLooking = false;
                }
                else if(timestamp.isAfter(incrementStart) && !timestamp.equals(newTimestamp)) // time is OK
                {
                    rollupVal.addElement(lastRecord);
                    lastRecord = null;
                }
                else
                {
                    // Therefore we must be less than incrementStart, first time, or
                    // timestamp.equals(newTimestamp)
                    lastRecord = null;
                }
            }

            if(continueLooking)
            {
                while (c.next())
                {
                    if(c.get() != null)
                    {
                        BAbsTime timestamp = ((BHistoryRecord)c.get()).getTimestamp();
                        if(timestamp.isAfter(incrementEnd))
                        {
                            lastRecord = (BHistoryRecord)c.get();
                            break;
                        }
                        if(timestamp.isAfter(incrementStart) && !timestamp.equals(newTimestamp)) // time is OK
                        {
                            rollupVal.addElement((BHistoryRecord)c.get());
                        }
                        else
                        {
                            // Therefore we must be less than incrementStart, first time, or
                            // timestamp.equals(newTimestamp)
                            lastRecord = null;
                        }
                    }
                }
            }

            // Done with current series, so adjust timestamps and calculate, then reset
            newTimestamp = (BAbsTime)BAbsTime.make(incrementEnd.getMillis(), incrementEnd.getTimeZone());
            currentRecord = rollupVal.getValue(incrementStart, newTimestamp);
            rollupVal.reset();
            // When the bucket ends exactly at endTime, the tail branch is disabled; otherwise the
            // next bucket is past endTime and the tail branch handles it.
            skipLastIteration = incrementEnd.equals(endTime);
            incrementTimeIntervals();
            return true;
        }

        return false; // End of series
    }


    @Override
    protected BHistoryRecord doGet()
    {
        return currentRecord;
    }

    private void incrementTimeIntervals()
    {
        // A null interval means the relative-time constructor was used, so both ends step by the
        // fixed offset.
        if(null == rollupInterval)      // step by the relative time offset
        {
            incrementStart = incrementStart.add(rollupTimeOffset);
            incrementEnd = incrementEnd.add(rollupTimeOffset);
            return;
        }

        // Buckets are contiguous: each new start is the previous end.
        incrementStart = incrementEnd;

        // NONE never reaches here from advanceCursor, but the early return keeps the start and end
        // equal if it does.
        if(rollupInterval == BRollupInterval.none) return;  // NONE leaves incrementEnd unchanged

        if(rollupInterval == BRollupInterval.oneMin)
            incrementEnd = incrementStart.add(ONE_MIN);
        else if(rollupInterval == BRollupInterval.fiveMin)
            incrementEnd = incrementStart.add(FIVE_MIN);
        else if(rollupInterval == BRollupInterval.fifteenMin)
            incrementEnd = incrementStart.add(FIFTEEN_MIN);
        else if(rollupInterval == BRollupInterval.thirtyMin)
            incrementEnd = incrementStart.add(THIRTY_MIN);
        else if(rollupInterval == BRollupInterval.hourly)
            incrementEnd = incrementStart.add(HOURLY);
        else if(rollupInterval == BRollupInterval.yearly)
            incrementEnd = incrementStart.nextYear();
        else if(rollupInterval == BRollupInterval.monthly)
            incrementEnd = incrementStart.nextMonth();
        else if(rollupInterval == BRollupInterval.daily)
            incrementEnd = incrementStart.nextDay();
    }

    /** BRelTime This Rollup interval is No Time */
    private static final BRelTime NONE = BRelTime.make(0L);
    /** BRelTime This Rollup interval is one minute */
    private static final BRelTime ONE_MIN = BRelTime.make(60000L);
    /** BRelTime This Rollup interval is five minutes */
    private static final BRelTime FIVE_MIN = BRelTime.make(1000L*60L*5L);
    /** BRelTime This Rollup interval is fifteen minutes */
    private static final BRelTime FIFTEEN_MIN = BRelTime.make(1000L*60L*15L);
    /** BRelTime This Rollup interval is thirty minutes */
    private static final BRelTime THIRTY_MIN = BRelTime.make(1000L*60L*30L);
    /** BRelTime This Rollup interval is one hour */
    private static final BRelTime HOURLY = BRelTime.make(1000L*60L*60L);

    private final RollupValue                       rollupVal;
    private final BITable<BHistoryRecord> collection;
    private BAbsTime                                startTime       = null;
    private BAbsTime                                endTime         = null;
    private BRelTime                                rollupTimeOffset= null;     // Used where there is a null rollupInterval
    private BRollupInterval                         rollupInterval  = null;
    private Cursor<BHistoryRecord>                  c;
    private BHistoryRecord                          currentRecord;
    private BAbsTime                                incrementStart  = null;
    private BAbsTime                                incrementEnd    = null;
    private BHistoryRecord                          lastRecord      = null;
    private BAbsTime                                newTimestamp    = null;
    private boolean                                 skipLastIteration = true;
}
