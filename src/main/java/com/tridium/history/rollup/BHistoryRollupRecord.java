package com.tridium.history.rollup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * History Rollup Record
 *
 */
public class BHistoryRollupRecord
  extends BHistoryRecord
{
  //region Properties

  /*----------------------------------------
  * Property: endTimestamp
  *----------------------------------------*/

  public static final Property endTimestamp = newProperty(8, BAbsTime.NULL, BFacets.make("showSeconds", BBoolean.TRUE));

  /**
   * Get the end timestamp slot.
   */
  public BAbsTime getEndTimestamp() { return (BAbsTime)get(endTimestamp); }

  /**
   * Set the end timestamp slot.
   */
  public void setEndTimestamp(BAbsTime v) { set(endTimestamp, v, null); }

  /*----------------------------------------
  * Property: count
  *----------------------------------------*/

  public static final Property count = newProperty(8, 0, null);

  /**
   * Get the count slot.
   */
  public int getCount() { return getInt(count); }

  /**
   * Set the count slot.
   */
  public void setCount(int v) { setInt(count, v, null); }

  /*----------------------------------------
  * Property: min
  *----------------------------------------*/

  public static final Property min = newProperty(8, 0.0, null);

  /**
   * Get the min slot.
   */
  public double getMin() { return getDouble(min); }

  /**
   * Set the min slot.
   */
  public void setMin(double v) { setDouble(min, v, null); }

  /*----------------------------------------
  * Property: max
  *----------------------------------------*/

  public static final Property max = newProperty(8, 0.0, null);

  /**
   * Get the max slot.
   */
  public double getMax() { return getDouble(max); }

  /**
   * Set the max slot.
   */
  public void setMax(double v) { setDouble(max, v, null); }

  /*----------------------------------------
  * Property: avg
  *----------------------------------------*/

  public static final Property avg = newProperty(8, 0.0, null);

  /**
   * Get the avg slot.
   */
  public double getAvg() { return getDouble(avg); }

  /**
   * Set the avg slot.
   */
  public void setAvg(double v) { setDouble(avg, v, null); }

  /*----------------------------------------
  * Property: sum
  *----------------------------------------*/

  public static final Property sum = newProperty(8, 0.0, null);

  /**
   * Get the sum slot.
   */
  public double getSum() { return getDouble(sum); }

  /**
   * Set the sum slot.
   */
  public void setSum(double v) { setDouble(sum, v, null); }

  //endregion Properties

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryRollupRecord.class);

  //endregion Type

  //region Constructors

  /** Empty constructor. */
  public BHistoryRollupRecord() {}

  /**
   * Sets the timestamp and fields.
   */
  public BHistoryRollupRecord(BAbsTime start, BAbsTime end, int cnt, double minimum, double maximum, double average, double summation)
  {
    // The start time goes through the base class constructor so it lands in the inherited
    // timestamp slot.
    super(start);
    setEndTimestamp(end);
    setCount(cnt);
    setMin(minimum);
    setMax(maximum);
    setAvg(average);
    setSum(summation);
  }

  /**
   * Set the field values for this rec.
   * @return this instance.
   */
  public BHistoryRollupRecord set(BAbsTime start, BAbsTime end, int cnt, double minimum, double maximum, double average, double summation)
  {
    setTimestamp(start);
    setEndTimestamp(end);
    setCount(cnt);
    setMin(minimum);
    setMax(maximum);
    setAvg(average);
    setSum(summation);
    return this;
  }

  /**
   * Records always serialize to the same shape, with floats and an int, so the record can report a
   * fixed size.
   */
  @Override public boolean isFixedSize() { return true; }

  //endregion Constructors

  protected final void doRead(DataInput in) throws IOException
  {
    // Read order must match doWrite exactly: end time, count, four floats, then the time zone.
    setEndTimestamp((BAbsTime)BAbsTime.DEFAULT.decode(in));
    setCount(in.readInt());
    // Values are stored as 32-bit floats, so a round trip loses precision; e.g. a sum of
    // 123456789.0 reads back as 123456792.0.
    setMin((double)in.readFloat());
    setMax((double)in.readFloat());
    setAvg((double)in.readFloat());
    setSum((double)in.readFloat());
    // The zone is written last, so both timestamps are decoded first and rezoned afterwards; the
    // millis stay the same.
    BTimeZone timezone = (BTimeZone)BTimeZone.DEFAULT.decode(in);
    // The start timestamp is decoded by the base class, so it is already set before this rezoning
    // step.
    setTimestamp(BAbsTime.make(getTimestamp().getMillis(), timezone));
    setEndTimestamp(BAbsTime.make(getEndTimestamp().getMillis(), timezone));
  }

  protected final void doWrite(DataOutput out) throws IOException
  {
    // The start timestamp is not written here; only its time zone is, at the end.
    getEndTimestamp().encode(out);
    out.writeInt(getCount());
    out.writeFloat((float)getMin());
    out.writeFloat((float)getMax());
    out.writeFloat((float)getAvg());
    out.writeFloat((float)getSum());
    // One zone is shared by both timestamps; an end time in a different zone comes back in the
    // start time's zone.
    getTimestamp().getTimeZone().encode(out);
  }
}
