/*
 * Defines a frozen enum of NTP association modes with ordinals 0 to 4, from unspecified through
 * manycastclient. Each ordinal is backed by one singleton, and the make methods resolve an ordinal
 * or tag to that singleton through the shared range.
 */
package com.tridium.platform.posix;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpModePosix defines an enumeration for supported NTP Modes
 */
public final class BNtpModePosix extends BFrozenEnum {

  public static final int UNSPECIFIED = 0;
  public static final int PEER = 1;
  public static final int SERVER = 2;
  public static final int BROADCAST = 3;
  public static final int MANYCASTCLIENT = 4;


  /**
   * Each constant passes its own ordinal to the private constructor, so no two instances share an
   * ordinal.
   */
  public static final BNtpModePosix unspecified = new BNtpModePosix(UNSPECIFIED);

  public static final BNtpModePosix peer = new BNtpModePosix(PEER);

  public static final BNtpModePosix server = new BNtpModePosix(SERVER);

  public static final BNtpModePosix broadcast = new BNtpModePosix(BROADCAST);

  public static final BNtpModePosix manycastclient = new BNtpModePosix(MANYCASTCLIENT);


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpModePosix.class);

  /** Get the singleton range for this type. */
  public static BNtpModePosix make(int ordinal)
  {
    // Lookup goes through unspecified only because the range is shared by the type; for example,
    // make(2) returns server.
    return (BNtpModePosix)unspecified.getRange().get(ordinal, false);
  }
  public static BNtpModePosix make(String tag)
  {
    return (BNtpModePosix)unspecified.getRange().get(tag);
  }

  /** Private constructor. */
  private BNtpModePosix(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BNtpModePosix DEFAULT = unspecified;
}
