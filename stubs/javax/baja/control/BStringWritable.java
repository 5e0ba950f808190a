// Stand-in for the framework's control points (javax.baja.control): the writable String point: inputs
// in1 (highest priority) .. in16 and fallback; the first input not null sets out.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringWritable extends BStringPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusString(), null);

  public BStatusString getIn1() { return (BStatusString)get(in1); }
  public BStatusString getIn2() { return (BStatusString)get(in2); }
  public BStatusString getIn3() { return (BStatusString)get(in3); }
  public BStatusString getIn4() { return (BStatusString)get(in4); }
  public BStatusString getIn5() { return (BStatusString)get(in5); }
  public BStatusString getIn6() { return (BStatusString)get(in6); }
  public BStatusString getIn7() { return (BStatusString)get(in7); }
  public BStatusString getIn8() { return (BStatusString)get(in8); }
  public BStatusString getIn9() { return (BStatusString)get(in9); }
  public BStatusString getIn10() { return (BStatusString)get(in10); }
  public BStatusString getIn11() { return (BStatusString)get(in11); }
  public BStatusString getIn12() { return (BStatusString)get(in12); }
  public BStatusString getIn13() { return (BStatusString)get(in13); }
  public BStatusString getIn14() { return (BStatusString)get(in14); }
  public BStatusString getIn15() { return (BStatusString)get(in15); }
  public BStatusString getIn16() { return (BStatusString)get(in16); }
  public BStatusString getFallback() { return (BStatusString)get(fallback); }
  public void setFallback(BStatusString v) { set(fallback, v, null); }

  /** The operator's set: the value goes to fallback, with status ok. */
  public static final javax.baja.sys.Action set = newAction(javax.baja.sys.Flags.OPERATOR, javax.baja.sys.BString.DEFAULT, null);
  public void doSet(javax.baja.sys.BString v) { setFallback(new BStatusString(v.getString())); }

  /** The operator's override (level 8) and the emergency override (level 1), and their release (auto). */
  public static final javax.baja.sys.Action override = newAction(javax.baja.sys.Flags.OPERATOR, new javax.baja.control.util.BStringOverride(), null);
  public static final javax.baja.sys.Action auto = newAction(javax.baja.sys.Flags.OPERATOR, null);
  public static final javax.baja.sys.Action emergencyOverride = newAction(javax.baja.sys.Flags.OPERATOR, javax.baja.sys.BString.DEFAULT, null);
  public static final javax.baja.sys.Action emergencyAuto = newAction(javax.baja.sys.Flags.OPERATOR, null);
  /**
   * The override's duration is ignored here, so in8 keeps the string until auto is invoked,
   * whereas the framework's writable points release an override by themselves when its duration
   * runs out.
   */
  public void doOverride(javax.baja.control.util.BStringOverride v) { set(in8, new BStatusString(v.getValue()), null); }
  public void doAuto() { set(in8, new BStatusString("", BStatus.nullStatus), null); }
  public void doEmergencyOverride(javax.baja.sys.BString v) { set(in1, new BStatusString(v.getString()), null); }
  public void doEmergencyAuto() { set(in1, new BStatusString("", BStatus.nullStatus), null); }

  public void onExecute(BStatusValue out, Context cx) { executePriority(out); }

  public static final Type TYPE = Sys.loadType(BStringWritable.class);
  public Type getType() { return TYPE; }
}
