package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen weekday set that starts the week on Monday. Monday is ordinal 0 and Sunday is 6.
 */
public final class BPupWeekdayEnum extends BFrozenEnum  {

  public static final int MONDAY = 0;
  public static final int TUESDAY = 1;
  public static final int WEDNESDAY = 2;
  public static final int THURSDAY = 3;
  public static final int FRIDAY = 4;
  public static final int SATURDAY = 5;
  public static final int SUNDAY = 6;

  public static final BPupWeekdayEnum monday = new BPupWeekdayEnum(MONDAY);
  public static final BPupWeekdayEnum tuesday = new BPupWeekdayEnum(TUESDAY);
  public static final BPupWeekdayEnum wednesday = new BPupWeekdayEnum(WEDNESDAY);
  public static final BPupWeekdayEnum thursday = new BPupWeekdayEnum(THURSDAY);
  public static final BPupWeekdayEnum friday = new BPupWeekdayEnum(FRIDAY);
  public static final BPupWeekdayEnum saturday = new BPupWeekdayEnum(SATURDAY);
  public static final BPupWeekdayEnum sunday = new BPupWeekdayEnum(SUNDAY);

  /**
   * This factory method can be used instead of the
   * static variables defined for each ordinal value.
   */
  public static BPupWeekdayEnum make(int ordinal)
  {
    // Returns the shared instance for the ordinal, so identity comparison with the constants
    // works.
    return (BPupWeekdayEnum)monday.getRange().get(ordinal, false);
  }

  /**
   * This factory method can be used instead of the
   * static variables defined for each ordinal value.
   * This variation is useful for keys.
   */
  public static BPupWeekdayEnum make(String tag)
  {
    // Tag lookup against the same range that the ordinal factory uses.
    return (BPupWeekdayEnum)monday.getRange().get(tag);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public static final Type TYPE = Sys.loadType(BPupWeekdayEnum.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Private Constructor
   */
  private BPupWeekdayEnum(int ordinal)
  {
    super(ordinal);
  }

  /**
   * Monday, ordinal 0, is the value used when nothing else is set.
   */
  public static final BPupWeekdayEnum DEFAULT = monday;
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
