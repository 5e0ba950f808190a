package com.tridium.cloud.client.backup;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Defines the types of trigger modes available for
 * a randomized-time backup plan.
 */
@NiagaraEnum(
  range = {
    @Range(value = "manual"),
    @Range(value = "ninetyDays"),
    @Range(value = "thirtyDays"),
    @Range(value = "sevenDays")
  })
public final class BRandomizedTimeTriggerMode
  extends BFrozenEnum
{
  // Ordinals must match the order of the @Range tags above, since make(int) looks modes up by
  // position in the range.
  public static final int MANUAL = 0;
  public static final int NINETY_DAYS = 1;
  public static final int THIRTY_DAYS = 2;
  public static final int SEVEN_DAYS = 3;

  public static final BRandomizedTimeTriggerMode manual = new BRandomizedTimeTriggerMode(MANUAL);
  public static final BRandomizedTimeTriggerMode ninetyDays = new BRandomizedTimeTriggerMode(NINETY_DAYS);
  public static final BRandomizedTimeTriggerMode thirtyDays = new BRandomizedTimeTriggerMode(THIRTY_DAYS);
  public static final BRandomizedTimeTriggerMode sevenDays = new BRandomizedTimeTriggerMode(SEVEN_DAYS);


  /**
   * @param ordinal Enum ordinal for mode.
   * @return Trigger mode represented by ordinal.
   */
  static public BRandomizedTimeTriggerMode make(int ordinal)
  {
    // Passing false means an ordinal outside 0 to 3 is not accepted as a valid mode.
    return (BRandomizedTimeTriggerMode)manual.getRange().get(ordinal, false);
  }

  /**
   * @param tag Enum tag for mode.
   * @return Trigger mode represented by tag.
   */
  static public BRandomizedTimeTriggerMode make(String tag)
  {
    return (BRandomizedTimeTriggerMode)manual.getRange().get(tag);
  }

  /**
   * Private constructor.
   */
  private BRandomizedTimeTriggerMode(int ordinal)
  {
    super(ordinal);
  }

  /**
   * Default value.
   */
  public static final BRandomizedTimeTriggerMode DEFAULT = manual;

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BRandomizedTimeTriggerMode.class);

  ////////////////////////////////////////////////////////////////
  // Utility Methods
  ////////////////////////////////////////////////////////////////

  /**
   * @return Range of milliseconds for the given trigger mode, or -1 for manual.
   */
  public long getMillis()
  {
    // Manual keeps -1 because it has no random window; callers must check for it before using the
    // value as a duration.
    long ms = -1;

    if (isNinetyDays())
    {
      // 90 days is 7,776,000,000 ms, which fits in a long but not in an int.
      ms = daysToMilliseconds(90);
    }
    else if (isThirtyDays())
    {
      ms = daysToMilliseconds(30);
    }
    else if (isSevenDays())
    {
      ms = daysToMilliseconds(7);
    }

    return ms;
  }

  public boolean isManual()
  {
    return equals(manual);
  }

  public boolean isNinetyDays()
  {
    return equals(ninetyDays);
  }

  public boolean isThirtyDays()
  {
    return equals(thirtyDays);
  }

  public boolean isSevenDays()
  {
    return equals(sevenDays);
  }


  /////////////////////////////////////////////////////
  // Helper Methods
  /////////////////////////////////////////////////////

  private static long daysToMilliseconds(long days)
  {
    // The long parameter keeps the product in long arithmetic; 7 days gives 604,800,000 ms.
    return days * 24 * 60 * 60 * 1000;
  }
}
