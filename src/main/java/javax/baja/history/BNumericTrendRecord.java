/*
 * A numeric trend record that holds a double value along with the timestamp and status from the
 * trend base class, and exposes that value through the numeric and status interfaces. When a
 * record is written, the base class writes status and flags first and then this class writes the
 * value as a four-byte float, so values lose precision on a round trip. The set method refills an
 * existing instance in place.
 */
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericTrendRecord is a numeric history record implementation.
 *
 */
public class BNumericTrendRecord
  extends BTrendRecord
  implements BINumeric, BIStatus
{
//  Fields
  
  public final static Property value = newProperty(8, 0.0, null);
  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }


//  Sys
  
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BNumericTrendRecord.class);
  
  
//  Constructors

  /** Create a numeric record from the supplied data.*/
  BNumericTrendRecord(BAbsTime timestamp, double value, BStatus status)
  {
    super(timestamp, status);
    setValue(value);
  }
   
  public BNumericTrendRecord() {}

  public Property getValueProperty() { return value; }

  public double getNumeric() { return getValue(); }
  
  public BFacets getNumericFacets() { return BFacets.NULL; }
  
  /**
   * The value always serializes as four bytes, so every record of this type has the same size.
   */
  public boolean isFixedSize() { return true; }
  
  /** Populate all fields of the record. */
  public BNumericTrendRecord set(BAbsTime timestamp, double value, BStatus status)
  {
    setTimestamp(timestamp);

    // Resetting the flags to DEFAULT keeps flags left over from an earlier use of a reused record
    // from carrying over.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(value);
    setStatus(status);
    
    return this;
  }

  /** Read the value, stored as a float. */
  protected void doReadTrend(DataInput in) throws IOException 
  {
    // The value is read back as a float, so it is narrowed: 0.1 written through doWriteTrend reads
    // back as 0.10000000149011612.
    setValue(in.readFloat());
  }
  
  /** Write the value, stored as a float. */
  protected void doWriteTrend(DataOutput out) throws IOException 
  {
    out.writeFloat((float)getValue());
  }

  public String toString(Context ctx)
  {
    StringBuffer s = new StringBuffer(32);
    s.append(super.toString(ctx));
    // The output is the base text, then the value, then the status, each separated by a single
    // space.
    s.append(" ").append(getValue()).append(' ').append(getStatus());
    return s.toString();
  }
}
