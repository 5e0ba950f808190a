/*
 * Trend record whose value is a string: it adds a value property to the timestamp, flags and
 * status of BTrendRecord, and writes the value as modified UTF, so records differ in length.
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
 * BStringTrendRecord is the trend record of string values.
 */
public class BStringTrendRecord
  extends BTrendRecord
{
  public final static Property value = newProperty(8, "", null);
  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BStringTrendRecord.class);

  public BStringTrendRecord() {}

  public BStringTrendRecord(BAbsTime timestamp, String value, BStatus status)
  {
    super(timestamp, status);
    setValue(value);
  }

  public Property getValueProperty() { return value; }

  /**
   * False because the encoded length of the UTF value depends on the string.
   */
  public boolean isFixedSize() { return false; }

  /** Populate all fields of the record. */
  public BStringTrendRecord set(BAbsTime timestamp, String value, BStatus status)
  {
    setTimestamp(timestamp);
    // Flags reset to DEFAULT so a reused record keeps none from its previous contents.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(value);
    setStatus(status);
    return this;
  }

  protected void doReadTrend(DataInput in) throws IOException
  {
    setValue(in.readUTF());
  }

  protected void doWriteTrend(DataOutput out) throws IOException
  {
    // DataOutput.writeUTF throws UTFDataFormatException when the encoded string exceeds 65535
    // bytes.
    out.writeUTF(getValue());
  }
}
