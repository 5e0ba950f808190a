/*
 * Holds one enum sample of a trend history. It adds a BDynamicEnum value to the timestamp and
 * status that BTrendRecord handles, and persists only the enum's ordinal.
 */
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumTrendRecord is the trend record of enum values.
 */
public class BEnumTrendRecord
  extends BTrendRecord
{
  public final static Property value = newProperty(8, BDynamicEnum.DEFAULT, null);
  public BDynamicEnum getValue() { return (BDynamicEnum)get(value); }
  public void setValue(BDynamicEnum v) { set(value, v, null); }

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BEnumTrendRecord.class);

  public BEnumTrendRecord() {}

  public BEnumTrendRecord(BAbsTime timestamp, BDynamicEnum value, BStatus status)
  {
    super(timestamp, status);
    setValue(value);
  }

  public Property getValueProperty() { return value; }

  /**
   * Fixed size holds because the ordinal is always written as a four-byte int.
   */
  public boolean isFixedSize() { return true; }

  /** Populate all fields of the record. */
  public BEnumTrendRecord set(BAbsTime timestamp, BDynamicEnum value, BStatus status)
  {
    setTimestamp(timestamp);
    // Resets the trend flags so that a record reused through set carries none over from before.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(value);
    setStatus(status);
    return this;
  }

  protected void doReadTrend(DataInput in) throws IOException
  {
    // Only the ordinal is rebuilt, so nothing else the written enum held comes back. For example,
    // a stored 3 reads as BDynamicEnum.make(3).
    setValue(BDynamicEnum.make(in.readInt()));
  }

  protected void doWriteTrend(DataOutput out) throws IOException
  {
    out.writeInt(getValue().getOrdinal());
  }
}
