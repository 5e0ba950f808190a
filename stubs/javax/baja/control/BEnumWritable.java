// Stand-in for the framework's control points (javax.baja.control): the writable Enum point: inputs
// in1 (highest priority) .. in16 and fallback; the first input not null sets out.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumWritable extends BEnumPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusEnum(), null);

  public BStatusEnum getIn1() { return (BStatusEnum)get(in1); }
  public BStatusEnum getIn2() { return (BStatusEnum)get(in2); }
  public BStatusEnum getIn3() { return (BStatusEnum)get(in3); }
  public BStatusEnum getIn4() { return (BStatusEnum)get(in4); }
  public BStatusEnum getIn5() { return (BStatusEnum)get(in5); }
  public BStatusEnum getIn6() { return (BStatusEnum)get(in6); }
  public BStatusEnum getIn7() { return (BStatusEnum)get(in7); }
  public BStatusEnum getIn8() { return (BStatusEnum)get(in8); }
  public BStatusEnum getIn9() { return (BStatusEnum)get(in9); }
  public BStatusEnum getIn10() { return (BStatusEnum)get(in10); }
  public BStatusEnum getIn11() { return (BStatusEnum)get(in11); }
  public BStatusEnum getIn12() { return (BStatusEnum)get(in12); }
  public BStatusEnum getIn13() { return (BStatusEnum)get(in13); }
  public BStatusEnum getIn14() { return (BStatusEnum)get(in14); }
  public BStatusEnum getIn15() { return (BStatusEnum)get(in15); }
  public BStatusEnum getIn16() { return (BStatusEnum)get(in16); }
  public BStatusEnum getFallback() { return (BStatusEnum)get(fallback); }
  public void setFallback(BStatusEnum v) { set(fallback, v, null); }

  /** The operator's set: the value goes to fallback, with status ok. */
  public static final javax.baja.sys.Action set = newAction(javax.baja.sys.Flags.OPERATOR, javax.baja.sys.BDynamicEnum.DEFAULT, null);
  public void doSet(javax.baja.sys.BEnum v) { setFallback(new BStatusEnum(v)); }

  /** The operator's override (level 8) and the emergency override (level 1), and their release (auto). */
  public static final javax.baja.sys.Action override = newAction(javax.baja.sys.Flags.OPERATOR, new javax.baja.control.util.BEnumOverride(), null);
  public static final javax.baja.sys.Action auto = newAction(javax.baja.sys.Flags.OPERATOR, null);
  public static final javax.baja.sys.Action emergencyOverride = newAction(javax.baja.sys.Flags.OPERATOR, javax.baja.sys.BDynamicEnum.DEFAULT, null);
  public static final javax.baja.sys.Action emergencyAuto = newAction(javax.baja.sys.Flags.OPERATOR, null);
  /**
   * The override's duration is ignored here, so in8 keeps the value until auto is invoked, whereas
   * the framework's writable points release an override by themselves when its duration runs out.
   */
  public void doOverride(javax.baja.control.util.BEnumOverride v) { set(in8, new BStatusEnum(v.getValue()), null); }
  public void doAuto() { set(in8, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null); }
  public void doEmergencyOverride(javax.baja.sys.BEnum v) { set(in1, new BStatusEnum(v), null); }
  public void doEmergencyAuto() { set(in1, new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus), null); }

  public void onExecute(BStatusValue out, Context cx) { executePriority(out); }

  public static final Type TYPE = Sys.loadType(BEnumWritable.class);
  public Type getType() { return TYPE; }
}
