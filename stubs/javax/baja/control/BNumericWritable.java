// Stand-in for the framework's control points (javax.baja.control): the writable Numeric point: inputs
// in1 (highest priority) .. in16 and fallback; the first input not null sets out.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericWritable extends BNumericPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusNumeric(), null);

  public BStatusNumeric getIn1() { return (BStatusNumeric)get(in1); }
  public BStatusNumeric getIn2() { return (BStatusNumeric)get(in2); }
  public BStatusNumeric getIn3() { return (BStatusNumeric)get(in3); }
  public BStatusNumeric getIn4() { return (BStatusNumeric)get(in4); }
  public BStatusNumeric getIn5() { return (BStatusNumeric)get(in5); }
  public BStatusNumeric getIn6() { return (BStatusNumeric)get(in6); }
  public BStatusNumeric getIn7() { return (BStatusNumeric)get(in7); }
  public BStatusNumeric getIn8() { return (BStatusNumeric)get(in8); }
  public BStatusNumeric getIn9() { return (BStatusNumeric)get(in9); }
  public BStatusNumeric getIn10() { return (BStatusNumeric)get(in10); }
  public BStatusNumeric getIn11() { return (BStatusNumeric)get(in11); }
  public BStatusNumeric getIn12() { return (BStatusNumeric)get(in12); }
  public BStatusNumeric getIn13() { return (BStatusNumeric)get(in13); }
  public BStatusNumeric getIn14() { return (BStatusNumeric)get(in14); }
  public BStatusNumeric getIn15() { return (BStatusNumeric)get(in15); }
  public BStatusNumeric getIn16() { return (BStatusNumeric)get(in16); }
  public BStatusNumeric getFallback() { return (BStatusNumeric)get(fallback); }
  public void setFallback(BStatusNumeric v) { set(fallback, v, null); }

  /** The operator's set: the value goes to fallback, with status ok. */
  public static final javax.baja.sys.Action set = newAction(javax.baja.sys.Flags.OPERATOR, javax.baja.sys.BDouble.make(0), null);
  /**
   * Set is the only action this stub gives the numeric writable, whereas the framework's
   * BNumericWritable also has override, auto, emergencyOverride and emergencyAuto, which write in8
   * and in1.
   */
  public void doSet(javax.baja.sys.BDouble v) { setFallback(new BStatusNumeric(v.getDouble())); }

  public void onExecute(BStatusValue out, Context cx) { executePriority(out); }

  public static final Type TYPE = Sys.loadType(BNumericWritable.class);
  public Type getType() { return TYPE; }
}
