// Stand-in for the framework's alarm extensions (javax.baja.alarm.ext): the alarm state of a point.
package javax.baja.alarm.ext;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAlarmState extends BFrozenEnum
{
  public static final int NORMAL = 0;
  public static final int OFFNORMAL = 1;
  public static final int FAULT = 2;

  public static final BAlarmState normal = new BAlarmState(NORMAL);
  public static final BAlarmState offnormal = new BAlarmState(OFFNORMAL);
  public static final BAlarmState fault = new BAlarmState(FAULT);
  public static final BAlarmState DEFAULT = normal;

  private BAlarmState(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BAlarmState.class);
  public Type getType() { return TYPE; }
}
