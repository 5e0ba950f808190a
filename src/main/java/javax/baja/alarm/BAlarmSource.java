package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmSource is one source of alarms with its current (latest open) alarm.
 */
public class BAlarmSource
  extends BStruct
{
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public BOrdList getSourceOrdList() { return getSource(); }

  public BAlarmSource() {}

  public BAlarmSource(BOrdList sourceOrd, BAlarmRecord currentAlarm)
  {
    set(source, sourceOrd, null);
    this.currentAlarm = currentAlarm;
  }

  /** The latest alarm of the source, or null. */
  public BAlarmRecord getCurrentAlarm() { return currentAlarm; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSource.class);

  private BAlarmRecord currentAlarm;
}
