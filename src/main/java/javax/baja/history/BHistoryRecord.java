package javax.baja.history;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryRecord is the base of the records kept in a history: a timestamp
 * and the values of the subclass.  A record persists as the timestamp's
 * millis followed by the subclass' own fields (doWrite/doRead).  A single
 * record is also a record set of one.  The timestamp is written first, in
 * six bytes (BAbsTime.encode48), so a store can read it alone.
 */
public abstract class BHistoryRecord
  extends BStruct
  implements BIHistoryRecordSet
{
  /** The time the record was made. */
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  /** Facets used to show record timestamps (with seconds). */
  public static final BFacets TIMESTAMP_FACETS = BFacets.make("showSeconds", true);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);

  public BHistoryRecord() {}

  /** The value of the property as text, for a user interface when ui is set. */
  public javax.baja.sys.BString propToString(Property prop, javax.baja.sys.Context cx, boolean ui)
  {
    return javax.baja.sys.BString.make(get(prop).toString(cx));
  }

  public BHistoryRecord(BAbsTime timestamp)
  {
    setTimestamp(timestamp);
  }

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  /** The version of the history format this record reads and writes. */
  public int getHistoryVersion() { return historyVersion; }
  public void setHistoryVersion(int version) { historyVersion = version; }

  /** Read the record from the input and return it. */
  public BHistoryRecord read(DataInput in)
    throws IOException
  {
    setTimestamp((BAbsTime)BAbsTime.DEFAULT.decode48(in));
    doRead(in);
    return this;
  }

  /** Write the record to the output. */
  public void write(DataOutput out)
    throws IOException
  {
    getTimestamp().encode48(out);
    doWrite(out);
  }

  protected abstract void doRead(DataInput in) throws IOException;
  protected abstract void doWrite(DataOutput out) throws IOException;

  /** True if every record of this type writes the same number of bytes. */
  public boolean isFixedSize() { return false; }

  /** The number of bytes this record writes. */
  public int getRecordSize()
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    write(new DataOutputStream(bytes));
    return bytes.size();
  }

  /** The schema of this record: its type and columns. */
  public BHistorySchema getSchema()
  {
    return BHistorySchema.make(this);
  }

////////////////////////////////////////////////////////////////
// Summary
////////////////////////////////////////////////////////////////

  /** The record's data (without timestamp) as text. */
  public String toDataSummary(Context cx)
  {
    StringBuffer s = new StringBuffer();
    toDataSummary(s, cx);
    return s.toString();
  }

  /** Append the record's data (all properties but the timestamp) to the buffer. */
  public void toDataSummary(StringBuffer s, Context cx)
  {
    Property[] props = getPropertiesArray();
    for (Property p : props)
    {
      if (p == timestamp) continue;
      if (s.length() > 0) s.append(' ');
      s.append(get(p).toString(cx));
    }
  }

  public String toString(Context cx)
  {
    return getTimestamp().toString(cx);
  }

////////////////////////////////////////////////////////////////
// BIHistoryRecordSet
////////////////////////////////////////////////////////////////

  public int getRecordCount() { return 1; }

  public BHistoryRecord getRecord(int index)
  {
    if (index != 0) throw new IndexOutOfBoundsException(String.valueOf(index));
    return this;
  }

  private int historyVersion = 2;
}
