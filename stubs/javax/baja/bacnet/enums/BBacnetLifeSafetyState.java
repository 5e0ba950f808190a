// Stand-in for the BACnet driver's life safety state (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetLifeSafetyState extends BFrozenEnum
{
  /**
   * This stub stops at four states; BACnet and the driver's enum continue with faultPreAlarm (4).
   */
  public static final int QUIET = 0, PRE_ALARM = 1, ALARM = 2, FAULT = 3;
  public static final BBacnetLifeSafetyState quiet = new BBacnetLifeSafetyState(QUIET);
  public static final BBacnetLifeSafetyState preAlarm = new BBacnetLifeSafetyState(PRE_ALARM);
  public static final BBacnetLifeSafetyState alarm = new BBacnetLifeSafetyState(ALARM);
  public static final BBacnetLifeSafetyState fault = new BBacnetLifeSafetyState(FAULT);
  public static final BBacnetLifeSafetyState DEFAULT = quiet;

  private BBacnetLifeSafetyState(int ordinal) { super(ordinal); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetLifeSafetyState.class);
}

