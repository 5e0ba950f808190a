// Stand-in for the BACnet driver's trend record of a BACnet log: a trend record with the log's sequence number and event (com.tridium.bacnet.history).
package com.tridium.bacnet.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BTrendRecord;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.datatypes.BTrendEvent;

public abstract class BBacnetTrendRecord extends BTrendRecord
{
  public static final Property sequenceNumber = newProperty(0, 0L, null);
  public long getSequenceNumber() { return getLong(sequenceNumber); }
  public void setSequenceNumber(long v) { setLong(sequenceNumber, v, null); }

  public static final Property logEvent = newProperty(0, new BTrendEvent(), null);
  public BTrendEvent getLogEvent() { return (BTrendEvent)get(logEvent); }
  public void setLogEvent(BTrendEvent v) { set(logEvent, v == null ? new BTrendEvent() : v, null); }

  /** The sequence number and event; subclasses read their fields after these. */
  protected void doReadTrend(DataInput in) throws IOException
  {
    setSequenceNumber(in.readLong());
    getLogEvent().setChoice(in.readInt());
  }

  protected void doWriteTrend(DataOutput out) throws IOException
  {
    out.writeLong(getSequenceNumber());
    out.writeInt(getLogEvent().getChoice());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTrendRecord.class);
}

