/*
 * Base for trend records, which adds trend flags and point status to a history record. It handles
 * the persistence framing itself, so subclasses only read and write their value through
 * doReadTrend and doWriteTrend. The layout depends on the history version: version 1 packs the
 * flags into the top byte and the status into the low 24 bits of a single int, while other
 * versions write status and flags as two separate bytes. Units are kept in a plain field.
 */
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BTrendRecord is the base class for the trend record
 * implementations.
 *
 */
public abstract class BTrendRecord
  extends BHistoryRecord
{
//  Fields
  
  /** Trend status flags */
  public final static Property trendFlags = newProperty(8, BTrendFlags.DEFAULT, null);
  public BTrendFlags getTrendFlags() { return (BTrendFlags)get(trendFlags); }
  public void setTrendFlags(BTrendFlags v) { set(trendFlags, v, null); }  
  
  /** Status of the trended point when created. */
  public final static Property status = newProperty(8, BStatus.DEFAULT, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }  


//  Sys   
  
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BTrendRecord.class);
  
  /** Get the property holding the value */
  public abstract Property getValueProperty();
  
//  Constructors
  
  public BTrendRecord() {}
  public BTrendRecord(BAbsTime timestamp, BStatus status) 
  {
    super(timestamp);
    setStatus(status);
  }

// Methods for persistence
  
  protected final void doRead(DataInput in) throws IOException
  {
    // Trend version 1 stores status and flags in one int
    if (getHistoryVersion() == 1)
      doReadV1(in);
    else
    {
      // Masking with 0xff reads the status byte as unsigned, so 0x80 becomes 128 rather than -128.
      setStatus(BStatus.make(in.readByte() & 0xff));
      setTrendFlags(BTrendFlags.make(in.readByte()));
      doReadTrend(in);
    }
  }

  protected abstract void doReadTrend(DataInput in) throws IOException;
  
  protected final void doWrite(DataOutput out) throws IOException
  {
    // Write trend v1 format for version 1 histories
    if (getHistoryVersion() == 1)
      doWriteV1(out);
    else
    {
      // write(int) keeps only the low eight bits, so in this layout any status bits above bit 7
      // are not stored.
      out.write((byte)getStatus().getBits());
      out.write((byte)getTrendFlags().getBits());
      doWriteTrend(out);
    }
  }

  protected abstract void doWriteTrend(DataOutput out) throws IOException;
   
  
  /**
   * Units are held in an ordinary field, not a property, and neither doRead nor doWrite persists
   * them.
   */
  private BUnit unit = BUnit.NULL;
  
  public BUnit getUnits() { return unit; }
  public void setUnits(BUnit unit) { this.unit = unit; }

  
  private static final String UNITS_ATTRIBUTE_NAME = "units";
      
  public void toDataSummary(StringBuffer s, Context cx)
  {
    // The subclass's value property comes first in the summary, followed by the flags and then the
    // status.
    s.append(get(getValueProperty()).toString(cx));
    s.append(' ').append(getTrendFlags().toString(cx));
    s.append(' ').append(getStatus().toString(cx));
  }

  private void doReadV1(DataInput in) throws IOException
  {
    // For example, combo 0x03000041 gives flags 0x03 and status bits 0x41.
    int combo        = in.readInt();
    byte trendFlags  = (byte)((combo >> 24) & 0xff);
    int  statusBits  =  combo & 0x00ffffff;
    setStatus(BStatus.make(statusBits));
    setTrendFlags(BTrendFlags.make(trendFlags));
    doReadTrend(in);
  }
  
  protected final void doWriteV1(DataOutput out) throws IOException
  {
    int combo = getStatus().getBits();
    byte flags = getTrendFlags().getBits();
    
    // The flags are masked before shifting so that a negative byte does not sign-extend; for
    // example, flags 0x80 yields 0x80000000.
    combo  |= (flags & 0xff) << 24;
    out.writeInt(combo);
    doWriteTrend(out);
  }  
}
