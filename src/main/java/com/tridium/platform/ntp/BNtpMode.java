/*
 * Defines a frozen enum of NTP modes. It pairs integer ordinals 0 to 7 with one singleton instance
 * each, and its make methods resolve an ordinal or tag back to that shared instance through the
 * type's range.
 */
package com.tridium.platform.ntp;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpMode defines an enumeration for supported NTP Modes
 */
public final class BNtpMode extends BFrozenEnum {

  public static final int UNSPECIFIED = 0;
  public static final int SYMMETRIC_ACTIVE = 1;
  public static final int SYMMETRIC_PASSIVE = 2;
  public static final int CLIENT = 3;
  public static final int SERVER = 4;
  public static final int BROADCAST = 5;
  public static final int CONTROL_RESERVED = 6;
  public static final int PRIVATE_RESERVED = 7;


  /**
   * Each singleton is built with its matching ordinal constant, so ordinal and instance stay
   * aligned, and unspecified also serves as DEFAULT.
   */
  public static final BNtpMode unspecified = new BNtpMode(UNSPECIFIED);

  public static final BNtpMode symmetricActive = new BNtpMode(SYMMETRIC_ACTIVE);

  public static final BNtpMode symmetricPassive = new BNtpMode(SYMMETRIC_PASSIVE);

  public static final BNtpMode client = new BNtpMode(CLIENT);

  public static final BNtpMode server = new BNtpMode(SERVER);

  public static final BNtpMode broadcast = new BNtpMode(BROADCAST);

  public static final BNtpMode controlReserved = new BNtpMode(CONTROL_RESERVED);

  public static final BNtpMode privateReserved = new BNtpMode(PRIVATE_RESERVED);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpMode.class);

  /** Get the singleton range for this type. */
  public static BNtpMode make(int ordinal)
  {
    // The range belongs to the whole type, so any instance, here unspecified, can look up another;
    // for example, make(3) returns client.
    return (BNtpMode)unspecified.getRange().get(ordinal, false);
  }
  public static BNtpMode make(String tag)
  {
    return (BNtpMode)unspecified.getRange().get(tag);
  }

  /** Private constructor. */
  private BNtpMode(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public static final BNtpMode DEFAULT = unspecified;
}
