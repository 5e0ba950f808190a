package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;

/**
 * BAlarmRecord is one alarm of a source: its id, when it was raised, its source and alarm class,
 * the source's state and the acknowledgement state, its priority, its data facets, and when it
 * returned to normal and was acknowledged.
 */
public class BAlarmRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public static final Property uuid = newProperty(0, BUuid.NULL, null);
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }

  public static final Property sourceState = newProperty(0, BSourceState.normal, null);
  public BSourceState getSourceState() { return (BSourceState)get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }

  public static final Property ackState = newProperty(0, BAckState.unacked, null);
  public BAckState getAckState() { return (BAckState)get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v, null); }

  public static final Property ackRequired = newProperty(0, true, null);
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }

  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public static final Property alarmClass = newProperty(0, "", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property priority = newProperty(0, 255, null);
  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }

  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  public static final Property user = newProperty(0, "", null);
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }

  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  /** The state the source left on the transition this record reports. */
  public static final Property alarmTransition = newProperty(0, BSourceState.normal, null);
  public BSourceState getAlarmTransition() { return (BSourceState)get(alarmTransition); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }

  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);

  public BAlarmRecord() {}

  public BAlarmRecord(BUuid id) { setUuid(id); }

  public BAlarmRecord(BOrd sourceOrd, String alarmClassName, BFacets data, boolean isNormal)
  {
    this(BUuid.make());
    setTimestamp(BAbsTime.now());
    setSource(BOrdList.make(sourceOrd));
    setAlarmClass(alarmClassName);
    setAlarmData(data == null ? BFacets.NULL : data);
    setSourceState(isNormal ? BSourceState.normal : BSourceState.offnormal);
  }

  /** True while the source is in the normal state. */
  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  /** True when the record reports an alarm: its source is not normal. */
  public boolean isAlarm() { return !isNormal(); }

  public boolean isAcknowledged() { return getAckState() == BAckState.acked; }

  public boolean isAckPending() { return getAckState() == BAckState.ackPending; }

  /** An alarm stays open until its source is normal and it is acknowledged (or needs no ack). */
  public boolean isOpen() { return !(isNormal() && (isAcknowledged() || !getAckRequired())); }

  /** One entry of the alarm data, or null. */
  public BObject getAlarmFacet(String name) { return getAlarmData().get(name); }

  /** The value of the point in alarm (its "presentValue" alarm data), or null when not a point alarm. */
  public BObject getAlarmValue() { return getAlarmData().get("presentValue"); }

  /** One line for logs: time, source, class, transition and ack state. */
  public String toSummaryString()
  {
    return getTimestamp() + " " + getSource() + " " + getAlarmClass() + " " + getSourceState() + " " + getAckState();
  }

  /** Adds (or replaces) one entry of the alarm data. */
  public void addAlarmFacet(String name, BObject value) { setAlarmData(BFacets.make(getAlarmData(), name, value)); }

  /** The names of the well-known alarm data fields. */
  public static String[] getAlarmDataFields() { return ALARM_DATA_FIELDS.clone(); }

  /** True when the field's value is a text pattern with %path% parts to format against the record. */
  public boolean isAlarmDataFieldFormat(String name)
  {
    BObject v = getAlarmData().get(name);
    return v instanceof BString && ((BString)v).getString().indexOf('%') >= 0;
  }

  /** The text of an alarm data field, formatted against the record when it is a pattern; "" when absent. */
  public String getFormattedAlarmDataValue(String name, Context cx)
  {
    BObject v = getAlarmData().get(name);
    if (v == null) return "";
    String s = v.toString(cx);
    return isAlarmDataFieldFormat(name) ? BFormat.make(s).format(this, cx) : s;
  }

  /** The version of the binary form written by write(); a store refuses records of another. */
  public int getSerialVersionId() { return SERIAL_VERSION; }

  /**
   * Writes the properties as name and string form, in slot order; the alarm data as its count
   * and each entry's key, type and string form.
   */
  public void write(java.io.DataOutput out) throws java.io.IOException
  {
    Property[] props = getFrozenPropertiesArray();
    out.writeInt(props.length);
    for (Property p : props)
    {
      out.writeUTF(p.getName());
      if (p != alarmData) { out.writeUTF(((javax.baja.sys.BSimple)get(p)).encodeToString()); continue; }
      BFacets data = getAlarmData();
      String[] keys = data.list();
      out.writeInt(keys.length);
      for (String k : keys)
      {
        out.writeUTF(k);
        out.writeUTF(data.get(k).getType().getTypeClass().getName());
        out.writeUTF(((javax.baja.sys.BSimple)data.get(k)).encodeToString());
      }
    }
  }

  /** Reads what write() wrote; properties of names this record lacks are skipped. */
  public void read(java.io.DataInput in) throws java.io.IOException
  {
    int n = in.readInt();
    for (int i = 0; i < n; i++)
    {
      Property p = getProperty(in.readUTF());
      if (p == alarmData)
      {
        int count = in.readInt();
        String[] keys = new String[count];
        BObject[] values = new BObject[count];
        for (int k = 0; k < count; k++)
        {
          keys[k] = in.readUTF();
          javax.baja.sys.BSimple proto = (javax.baja.sys.BSimple)Sys.getType(in.readUTF()).getInstance();
          values[k] = proto.decodeFromString(in.readUTF());
        }
        setAlarmData(BFacets.make(keys, values));
        continue;
      }
      String text = in.readUTF();
      if (p == null) continue;
      set(p, (javax.baja.sys.BValue)((javax.baja.sys.BSimple)p.getDefaultValue()).decodeFromString(text));
    }
  }

  /** Marks the record acknowledged now. */
  public void ack()
  {
    setAckState(BAckState.acked);
    setAckTime(BAbsTime.now());
  }

  private static final int SERIAL_VERSION = 1;

  private static final String[] ALARM_DATA_FIELDS =
    { "sourceName", "msgText", "presentValue", "offnormalValue", "faultCause", "errorLimit",
      "instructions", "notes", "hyperlinkOrd", "icon", "soundFile", "TimeZone", BAlarmClass.ESCALATED };

  public String toString(Context cx)
  {
    return getSourceState().getTag() + "/" + getAckState().getTag() + " " + getSource() + " " + getAlarmClass() + " " + getAlarmData();
  }
}
