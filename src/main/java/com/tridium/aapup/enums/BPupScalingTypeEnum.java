package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen set of scaling types. The ordinals are not contiguous: 1 and 6 have no constant, so they
 * cannot be used as array indexes.
 */
public final class BPupScalingTypeEnum extends BFrozenEnum  {

  public static final int DIGITAL = 0;
  public static final int FULL_SCALE_0TO_10V = 2;
  public static final int M_A4TO_20 = 3;
  public static final int PIECEWISE_CURVE_1 = 4;
  public static final int PIECEWISE_CURVE_2 = 5;
  public static final int TYPE_3THERMISTOR_TABLE_1 = 7;
  public static final int TYPE_3THERMISTOR_TABLE_2 = 8;
  public static final int PIECEWISE_CURVE_3 = 9;
  public static final int DIGITAL_LATCH = 10;
  public static final int FULL_SCALE_0TO_5V = 11;

  public static final BPupScalingTypeEnum digital = new BPupScalingTypeEnum(DIGITAL);
  public static final BPupScalingTypeEnum fullScale0To10v = new BPupScalingTypeEnum(FULL_SCALE_0TO_10V);
  public static final BPupScalingTypeEnum mA4To20 = new BPupScalingTypeEnum(M_A4TO_20);
  public static final BPupScalingTypeEnum piecewiseCurve1 = new BPupScalingTypeEnum(PIECEWISE_CURVE_1);
  public static final BPupScalingTypeEnum piecewiseCurve2 = new BPupScalingTypeEnum(PIECEWISE_CURVE_2);
  public static final BPupScalingTypeEnum type3thermistorTable1 = new BPupScalingTypeEnum(TYPE_3THERMISTOR_TABLE_1);
  public static final BPupScalingTypeEnum type3thermistorTable2 = new BPupScalingTypeEnum(TYPE_3THERMISTOR_TABLE_2);
  public static final BPupScalingTypeEnum piecewiseCurve3 = new BPupScalingTypeEnum(PIECEWISE_CURVE_3);
  public static final BPupScalingTypeEnum digitalLatch = new BPupScalingTypeEnum(DIGITAL_LATCH);
  public static final BPupScalingTypeEnum fullScale0To5v = new BPupScalingTypeEnum(FULL_SCALE_0TO_5V);

  /**
   * This factory method can be used instead of the
   * static variables defined for each ordinal value.
   */
  public static BPupScalingTypeEnum make(int ordinal)
  {
    // Looks the ordinal up in the shared range of this frozen type, so the result is one of the
    // static instances below rather than a new object.
    return (BPupScalingTypeEnum)digital.getRange().get(ordinal, false);
  }

  /**
   * This factory method can be used instead of the
   * static variables defined for each ordinal value.
   * This variation is useful for keys.
   */
  public static BPupScalingTypeEnum make(String tag)
  {
    // The tag is looked up in the same range as the ordinal variant, so both factories return the
    // same singletons.
    return (BPupScalingTypeEnum)digital.getRange().get(tag);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public static final Type TYPE = Sys.loadType(BPupScalingTypeEnum.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Private Constructor
   */
  private BPupScalingTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  /**
   * An unset scaling type falls back to digital, ordinal 0.
   */
  public static final BPupScalingTypeEnum DEFAULT = digital;
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
