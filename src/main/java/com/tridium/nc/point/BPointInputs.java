/*
 * Names the sixteen input slots of a writable point that a cloud write may target, as a frozen
 * enum whose tags are the slot names.
 */
package com.tridium.nc.point;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The inputs of a writable station point a cloud proxy may write to: each tag is the name of the
 * input slot (in1 is the highest priority, in16 the lowest).
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("in1"), @Range("in2"), @Range("in3"), @Range("in4"), @Range("in5"), @Range("in6"),
    @Range("in7"), @Range("in8"), @Range("in9"), @Range("in10"), @Range("in11"), @Range("in12"),
    @Range("in13"), @Range("in14"), @Range("in15"), @Range("in16")
  },
  defaultValue = "in16"
)
public final class BPointInputs
  extends BFrozenEnum
{
  // Each ordinal is the input number minus one: in1 is 0 and in16 is 15, so ordinal order runs
  // from highest to lowest priority.
  public static final BPointInputs in1 = new BPointInputs(0);
  public static final BPointInputs in2 = new BPointInputs(1);
  public static final BPointInputs in3 = new BPointInputs(2);
  public static final BPointInputs in4 = new BPointInputs(3);
  public static final BPointInputs in5 = new BPointInputs(4);
  public static final BPointInputs in6 = new BPointInputs(5);
  public static final BPointInputs in7 = new BPointInputs(6);
  public static final BPointInputs in8 = new BPointInputs(7);
  public static final BPointInputs in9 = new BPointInputs(8);
  public static final BPointInputs in10 = new BPointInputs(9);
  public static final BPointInputs in11 = new BPointInputs(10);
  public static final BPointInputs in12 = new BPointInputs(11);
  public static final BPointInputs in13 = new BPointInputs(12);
  public static final BPointInputs in14 = new BPointInputs(13);
  public static final BPointInputs in15 = new BPointInputs(14);
  public static final BPointInputs in16 = new BPointInputs(15);

  // Both lookups go through the enum's range. For example, make(4) returns in5, and make("in5")
  // returns the same constant.
  public static BPointInputs make(int ordinal) { return (BPointInputs) in16.getRange().get(ordinal, false); }

  public static BPointInputs make(String tag) { return (BPointInputs) in16.getRange().get(tag); }

  private BPointInputs(int ordinal) { super(ordinal); }

  // The default is the lowest-priority input, in16, matching the annotation's defaultValue.
  public static final BPointInputs DEFAULT = in16;

  @Override
  public Type getType() { return TYPE; }
  // TYPE is loaded once and shared by all constants; getType returns it for Niagara's type
  // lookups.
  public static final Type TYPE = Sys.loadType(BPointInputs.class);
}
