/*
 * Holds one boolean sample of a trend history. It adds a value property to the timestamp and
 * status that BTrendRecord handles, and persists that value through doWriteTrend and doReadTrend.
 */
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanTrendRecord is the trend record of boolean values.
 */
public class BBooleanTrendRecord
  extends BTrendRecord
{
  public final static Property value = newProperty(8, false, null);
  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BBooleanTrendRecord.class);

  public BBooleanTrendRecord() {}

  public BBooleanTrendRecord(BAbsTime timestamp, boolean value, BStatus status)
  {
    super(timestamp, status);
    setValue(value);
  }

  public Property getValueProperty() { return value; }

  /**
   * Fixed size holds because the value is always written as exactly one byte.
   */
  public boolean isFixedSize() { return true; }

  /** Populate all fields of the record. */
  public BBooleanTrendRecord set(BAbsTime timestamp, boolean value, BStatus status)
  {
    setTimestamp(timestamp);
    // Resetting the trend flags keeps a reused record from carrying flags over from its previous
    // contents.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(value);
    setStatus(status);
    return this;
  }

  protected void doReadTrend(DataInput in) throws IOException
  {
    // Mirrors doWriteTrend by reading one byte, and any nonzero byte reads back as true.
    setValue(in.readBoolean());
  }

  protected void doWriteTrend(DataOutput out) throws IOException
  {
    out.writeBoolean(getValue());
  }
}
