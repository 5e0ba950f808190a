// Stand-in for the framework's alarm extensions (javax.baja.alarm.ext): the offnormal algorithm of a
// boolean point: the point is offnormal while its value equals the alarm value.
package javax.baja.alarm.ext;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanChangeOfStateAlgorithm extends BOffnormalAlgorithm
{
  public static final Property alarmValue = newProperty(0, true, null);
  public boolean getAlarmValue() { return getBoolean(alarmValue); }
  public void setAlarmValue(boolean v) { setBoolean(alarmValue, v, null); }

  public boolean isNormal(BStatusValue presentValue)
  {
    return !(presentValue instanceof BStatusBoolean) || ((BStatusBoolean)presentValue).getValue() != getAlarmValue();
  }

  public BFacets getAlarmData(BStatusValue presentValue)
  {
    return BFacets.make("presentValue", BBoolean.make(((BStatusBoolean)presentValue).getValue()));
  }

  public static final Type TYPE = Sys.loadType(BBooleanChangeOfStateAlgorithm.class);
  public Type getType() { return TYPE; }
}
