package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmSourceInfo holds how an alarm source raises its alarms: the alarm class its alarms go to,
 * the source name and message texts put in the alarm data, and the icon of its alarms.
 */
public class BAlarmSourceInfo extends BStruct
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property sourceName = newProperty(0, "", null);
  public String getSourceName() { return getString(sourceName); }
  public void setSourceName(String v) { setString(sourceName, v, null); }

  public static final Property toFaultText = newProperty(0, "", null);
  public String getToFaultText() { return getString(toFaultText); }
  public void setToFaultText(String v) { setString(toFaultText, v, null); }

  public static final Property toOffnormalText = newProperty(0, "", null);
  public String getToOffnormalText() { return getString(toOffnormalText); }
  public void setToOffnormalText(String v) { setString(toOffnormalText, v, null); }

  public static final Property toNormalText = newProperty(0, "", null);
  public String getToNormalText() { return getString(toNormalText); }
  public void setToNormalText(String v) { setString(toNormalText, v, null); }

  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  /**
   * The alarm data of a transition into the state: "sourceName" and the state's "msgText"
   * (alert uses the offnormal text); an empty text is left out.
   */
  public BFacets makeAlarmData(BSourceState state)
  {
    String text;
    if (state == BSourceState.normal) text = getToNormalText();
    else if (state == BSourceState.fault) text = getToFaultText();
    else text = getToOffnormalText();
    BFacets data = BFacets.make("sourceName", BString.make(getSourceName()));
    return text.isEmpty() ? data : BFacets.make(data, "msgText", BString.make(text));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);
}
