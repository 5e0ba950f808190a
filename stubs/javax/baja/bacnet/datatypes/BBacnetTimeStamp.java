// Stand-in for the BACnet driver's time stamp: a time, a sequence number or a date and time (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetTimeStamp extends BStruct
{
  public static final Property choice = newProperty(0, 0, null);
  public static final Property time = newProperty(0, BBacnetTime.DEFAULT, null);
  public static final Property sequenceNumber = newProperty(0, 0L, null);
  public static final Property dateTime = newProperty(0, new BBacnetDateTime(), null);

  /** 0 a time, 1 a sequence number, 2 a date and time. */
  public int getChoice() { return getInt(choice); }
  public BBacnetTime getTime() { return (BBacnetTime)get(time); }
  public long getSequenceNumber() { return getLong(sequenceNumber); }
  public BBacnetDateTime getDateTime() { return (BBacnetDateTime)get(dateTime); }

  public BValue getTimeStamp() { return getChoice() == 0 ? getTime() : getChoice() == 1 ? get(sequenceNumber) : getDateTime(); }

  public void setTimeStamp(BValue v, Context cx)
  {
    if (v instanceof BBacnetTime) { set(time, v, cx); setInt(choice, 0, cx); }
    else if (v instanceof BBacnetDateTime) { set(dateTime, v, cx); setInt(choice, 2, cx); }
    else { set(sequenceNumber, v, cx); setInt(choice, 1, cx); }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTimeStamp.class);
}

