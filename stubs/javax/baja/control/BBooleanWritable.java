// Stand-in for the framework's control points (javax.baja.control): the writable Boolean point: inputs
// in1 (highest priority) .. in16 and fallback; the first input not null sets out.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanWritable extends BBooleanPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusBoolean(), null);

  public BStatusBoolean getIn1() { return (BStatusBoolean)get(in1); }
  public BStatusBoolean getIn2() { return (BStatusBoolean)get(in2); }
  public BStatusBoolean getIn3() { return (BStatusBoolean)get(in3); }
  public BStatusBoolean getIn4() { return (BStatusBoolean)get(in4); }
  public BStatusBoolean getIn5() { return (BStatusBoolean)get(in5); }
  public BStatusBoolean getIn6() { return (BStatusBoolean)get(in6); }
  public BStatusBoolean getIn7() { return (BStatusBoolean)get(in7); }
  public BStatusBoolean getIn8() { return (BStatusBoolean)get(in8); }
  public BStatusBoolean getIn9() { return (BStatusBoolean)get(in9); }
  public BStatusBoolean getIn10() { return (BStatusBoolean)get(in10); }
  public BStatusBoolean getIn11() { return (BStatusBoolean)get(in11); }
  public BStatusBoolean getIn12() { return (BStatusBoolean)get(in12); }
  public BStatusBoolean getIn13() { return (BStatusBoolean)get(in13); }
  public BStatusBoolean getIn14() { return (BStatusBoolean)get(in14); }
  public BStatusBoolean getIn15() { return (BStatusBoolean)get(in15); }
  public BStatusBoolean getIn16() { return (BStatusBoolean)get(in16); }
  public BStatusBoolean getFallback() { return (BStatusBoolean)get(fallback); }
  public void setFallback(BStatusBoolean v) { set(fallback, v, null); }

  /** The operator's set: the value goes to fallback, with status ok. */
  public static final javax.baja.sys.Action set = newAction(javax.baja.sys.Flags.OPERATOR, javax.baja.sys.BBoolean.FALSE, null);
  public void doSet(javax.baja.sys.BBoolean v) { setFallback(new BStatusBoolean(v.getBoolean())); }

  /** The operator's override (level 8) and the emergency override (level 1), and their release (auto). */
  public static final javax.baja.sys.Action active = newAction(javax.baja.sys.Flags.OPERATOR, new javax.baja.control.util.BOverride(), null);
  public static final javax.baja.sys.Action inactive = newAction(javax.baja.sys.Flags.OPERATOR, new javax.baja.control.util.BOverride(), null);
  public static final javax.baja.sys.Action auto = newAction(javax.baja.sys.Flags.OPERATOR, null);
  public static final javax.baja.sys.Action emergencyActive = newAction(javax.baja.sys.Flags.OPERATOR, null);
  public static final javax.baja.sys.Action emergencyInactive = newAction(javax.baja.sys.Flags.OPERATOR, null);
  public static final javax.baja.sys.Action emergencyAuto = newAction(javax.baja.sys.Flags.OPERATOR, null);
  /**
   * The BOverride argument, including any duration it carries, is ignored in this stub, as it is
   * in doInactive below: the level 8 value stays until auto is invoked, unlike Niagara, where an
   * override with a duration is released by itself when that time runs out.
   */
  public void doActive(javax.baja.control.util.BOverride v) { set(in8, new BStatusBoolean(true), null); }
  public void doInactive(javax.baja.control.util.BOverride v) { set(in8, new BStatusBoolean(false), null); }
  public void doAuto() { set(in8, new BStatusBoolean(false, BStatus.nullStatus), null); }
  public void doEmergencyActive() { set(in1, new BStatusBoolean(true), null); }
  public void doEmergencyInactive() { set(in1, new BStatusBoolean(false), null); }
  public void doEmergencyAuto() { set(in1, new BStatusBoolean(false, BStatus.nullStatus), null); }

  public void onExecute(BStatusValue out, Context cx) { executePriority(out); }

  public static final Type TYPE = Sys.loadType(BBooleanWritable.class);
  public Type getType() { return TYPE; }
}
