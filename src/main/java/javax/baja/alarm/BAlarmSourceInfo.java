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

  /** The name of the source in its alarms, and the texts of its transitions: formats on the source. */
  public static final Property sourceName = newProperty(0, javax.baja.util.BFormat.DEFAULT, null);
  public javax.baja.util.BFormat getSourceName() { return (javax.baja.util.BFormat)get(sourceName); }
  public void setSourceName(javax.baja.util.BFormat v) { set(sourceName, v, null); }
  public void setSourceName(String v) { setSourceName(javax.baja.util.BFormat.make(v)); }

  public static final Property toFaultText = newProperty(0, javax.baja.util.BFormat.DEFAULT, null);
  public javax.baja.util.BFormat getToFaultText() { return (javax.baja.util.BFormat)get(toFaultText); }
  public void setToFaultText(javax.baja.util.BFormat v) { set(toFaultText, v, null); }
  public void setToFaultText(String v) { setToFaultText(javax.baja.util.BFormat.make(v)); }

  public static final Property toOffnormalText = newProperty(0, javax.baja.util.BFormat.DEFAULT, null);
  public javax.baja.util.BFormat getToOffnormalText() { return (javax.baja.util.BFormat)get(toOffnormalText); }
  public void setToOffnormalText(javax.baja.util.BFormat v) { set(toOffnormalText, v, null); }
  public void setToOffnormalText(String v) { setToOffnormalText(javax.baja.util.BFormat.make(v)); }

  public static final Property toNormalText = newProperty(0, javax.baja.util.BFormat.DEFAULT, null);
  public javax.baja.util.BFormat getToNormalText() { return (javax.baja.util.BFormat)get(toNormalText); }
  public void setToNormalText(javax.baja.util.BFormat v) { set(toNormalText, v, null); }
  public void setToNormalText(String v) { setToNormalText(javax.baja.util.BFormat.make(v)); }

  /** The instructions shown with the source's alarms. */
  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.NULL, null);
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions)get(alarmInstructions); }
  public void setAlarmInstructions(BAlarmInstructions v) { set(alarmInstructions, v, null); }

  /** Leases the component that holds this info. */
  public void lease() { if (getParent() instanceof javax.baja.sys.BComponent) ((javax.baja.sys.BComponent)getParent()).lease(); }

  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  /**
   * The alarm data of a transition into the state: "sourceName" and the state's "msgText"
   * (alert uses the offnormal text); an empty text is left out.
   */
  public BFacets makeAlarmData(BSourceState state)
  {
    javax.baja.util.BFormat f;
    if (state == BSourceState.normal) f = getToNormalText();
    else if (state == BSourceState.fault) f = getToFaultText();
    else f = getToOffnormalText();
    Object source = getParent();
    String text = f.encodeToString().isEmpty() ? "" : f.format(source);
    BFacets data = BFacets.make("sourceName", BString.make(getSourceName().encodeToString().isEmpty() ? "" : getSourceName().format(source)));
    if (!getAlarmInstructions().isNull()) data = BFacets.make(data, "instructions", BString.make(getAlarmInstructions().encodeToString()));
    return text.isEmpty() ? data : BFacets.make(data, "msgText", BString.make(text));
  }

  /** The ord of the alarm source: the component that holds this info. */
  public BOrd getNavOrd()
  {
    return getParent() instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)getParent()).getNavOrd() : BOrd.NULL;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);
}
