/*
 * Turns a stream of absolute readings into per-record differences. Each numeric trend record from
 * the wrapped cursor is rewritten in place with its value minus the previous good value, and its
 * status merged with the previous status. Other history records pass through unchanged. The
 * baseline comes from the reference record if one is given; otherwise the first numeric record is
 * consumed as the baseline and is not returned. With the baseline set, a drop in value is read as
 * a wrap past maxValue.
 */
package com.tridium.history;

import javax.baja.collection.AbstractCursor;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BRolloverValue;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * DeltaCursor provides a cursor for iterating over a series
 * of history records converted from absolute values to deltas.
 * Only records derived from BNumericTrendRecord are converted.
 * The deltas are based on the function:
 *
 * <pre>
 *   delta = newval - oldval
 * </pre>
 */
public class DeltaCursor extends AbstractCursor<BHistoryRecord>
{
  /**
   * minValue and maxValue may be null or unspecified, which turns rollover handling off or sets
   * the floor to 0. referenceRecord may be null.
   */
  public DeltaCursor(Cursor<BHistoryRecord> cursor,
                     BRolloverValue minValue, BRolloverValue maxValue,
                     BNumericTrendRecord referenceRecord)
  {
    this.cursor = cursor;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.referenceRecord = referenceRecord;
  }

  ////////////////////////////////////////////////////////////
  // Cursor
  ////////////////////////////////////////////////////////////

  public Context getContext() { return cursor.getContext(); }

  protected boolean advanceCursor()
  {
    boolean retVal = cursor.next();
    if (retVal)
    {
      BHistoryRecord obj = cursor.get();
      if (obj instanceof BNumericTrendRecord)
      {
        BNumericTrendRecord rec = (BNumericTrendRecord)obj;
        double val = rec.getValue();
        BStatus stat = rec.getStatus();
        // The baseline is fixed only once, on the first numeric record. Records of other types
        // ahead of it do not consume it.
        if (firstRecord)
        {
          firstRecord = false;
          if (referenceRecord == null)
          {
            lastValue = val;
            lastStatus = stat;
            // With no reference record, the first record only seeds the baseline. The cursor moves
            // straight on, so callers first see the second record's delta.
            return next();
          }
          else
          {
            lastValue = referenceRecord.getValue();
            lastStatus = referenceRecord.getStatus();
          }
        }
        double deltaVal;
        // A drop is treated as a rollover only when a maximum is set. Example: max 1000, min 0,
        // last 990, new 5 gives (1000-990)+5-0 = 15 rather than -985.
        if (maxValue != null && !maxValue.getUnspecified() && val < lastValue)
        {
          // value rolled over past the maximum
          double min = 0.0;
          if (minValue != null && !minValue.getUnspecified())
            min = minValue.getValue();
          deltaVal = (maxValue.getValue() - lastValue) + val - min;
        }
        else
        {
          deltaVal = val - lastValue;
        }
        //compute the status bits first, so we maintain the 'nan' flag
        BStatus status = BStatus.make(stat.getBits()|lastStatus.getBits(),
                            BFacets.make(lastStatus.getFacets(), stat.getFacets()));
        // A NaN reading still gets a (NaN) delta and merged status, but the baseline stays at the
        // last real value. The next good reading is then measured against that value.
        if (!Double.isNaN(val)) {
          lastValue = val;
          lastStatus = stat;
        }

        // modify record in place
        rec.setValue(deltaVal);
        // The wrapped cursor's record object is mutated, so anything else holding it sees the
        // delta, not the original reading.
        rec.setStatus(status);
        iteratorRec = rec;
      }
      else if (obj instanceof BHistoryRecord)
      {
        iteratorRec = obj;
      }
      else
      {
        // Reached only when the wrapped cursor yields something that is not a BHistoryRecord, such
        // as null. This ends the iteration.
        retVal = false;
      }
    }
    return retVal;
  }

  /**
   * Records hold no child components, so component-only stepping never advances.
   */
  public boolean nextComponent()
  {
    return false;
  }

  protected BHistoryRecord doGet()
  {
    return iteratorRec;
  }

  ////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////

  private final Cursor<BHistoryRecord> cursor;
  private final BRolloverValue minValue;
  private final BRolloverValue maxValue;
  private final BNumericTrendRecord referenceRecord;
  private BHistoryRecord iteratorRec;
  private boolean firstRecord = true;
  /**
   * Starts as NaN. A baseline is always set from the first record or the reference before any
   * delta is computed.
   */
  private double lastValue = Double.NaN;
  private BStatus lastStatus = BStatus.DEFAULT;

}
