/*
 * Defines a frozen enum of seven station run states, each int ordinal paired with one shared
 * instance, with lookups by ordinal or by tag.
 */
package javax.baja.platform;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The run state of a station on a platform, as the platform daemon reports it.
 */
public final class BStationStatus
  extends BFrozenEnum
{
  /**
   * Ordinals run 0 to 6 and each matches the instance built from it below.
   */
  public static final int IDLE     = 0;
  public static final int STARTING = 1;
  public static final int RUNNING  = 2;
  public static final int STOPPING = 3;
  public static final int HALTED   = 4;
  public static final int FAILED   = 5;
  public static final int UNKNOWN  = 6;

  public static final BStationStatus idle     = new BStationStatus(IDLE);
  public static final BStationStatus starting = new BStationStatus(STARTING);
  public static final BStationStatus running  = new BStationStatus(RUNNING);
  public static final BStationStatus stopping = new BStationStatus(STOPPING);
  public static final BStationStatus halted   = new BStationStatus(HALTED);
  public static final BStationStatus failed   = new BStationStatus(FAILED);
  public static final BStationStatus unknown  = new BStationStatus(UNKNOWN);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationStatus.class);

  public static BStationStatus make(int ordinal)
  {
    // The idle instance is used only to reach the enum's range, which maps the ordinal to its
    // shared instance.
    return (BStationStatus)idle.getRange().get(ordinal, false);
  }

  public static BStationStatus make(String tag)
  {
    return (BStationStatus)idle.getRange().get(tag);
  }

  private BStationStatus(int ordinal) { super(ordinal); }

  /**
   * The default is unknown (ordinal 6), not idle (ordinal 0).
   */
  public static final BStationStatus DEFAULT = unknown;
}
