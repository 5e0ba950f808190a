package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmRecord is one alarm of a source: when it was raised, its source and alarm class, its data
 * facets, and whether it is back to normal and acknowledged.
 */
public class BAlarmRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }

  public static final Property source = newProperty(0, BOrd.NULL, null);
  public BOrd getSource() { return (BOrd)get(source); }

  public static final Property alarmClass = newProperty(0, "", null);
  public String getAlarmClass() { return getString(alarmClass); }

  public static final Property normal = newProperty(0, false, null);
  public boolean isNormal() { return getBoolean(normal); }

  public static final Property acked = newProperty(0, false, null);
  public boolean isAcknowledged() { return getBoolean(acked); }

  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);

  public BAlarmRecord() {}

  public BAlarmRecord(BOrd sourceOrd, String alarmClassName, BFacets data, boolean isNormal)
  {
    set(timestamp, BAbsTime.now(), null);
    set(source, sourceOrd, null);
    setString(alarmClass, alarmClassName, null);
    set(alarmData, data == null ? BFacets.NULL : data, null);
    setBoolean(normal, isNormal, null);
  }

  /** One entry of the alarm data, or null. */
  public BObject getAlarmFacet(String name) { return getAlarmData().get(name); }

  public void ack() { setBoolean(acked, true, null); }

  public String toString(javax.baja.sys.Context cx)
  {
    return (isNormal() ? "normal " : "offnormal ") + getSource() + " " + getAlarmData() + (isAcknowledged() ? " acked" : "");
  }
}
