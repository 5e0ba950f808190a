// Stand-in for the BACnet driver's event type (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetEventType extends BFrozenEnum
{
  /**
   * Ordinals stop at 5 here; BACnet and the driver's enum also define later event types, such as
   * bufferReady (10).
   */
  public static final int CHANGE_OF_BITSTRING = 0;
  public static final int CHANGE_OF_STATE = 1;
  public static final int CHANGE_OF_VALUE = 2;
  public static final int COMMAND_FAILURE = 3;
  public static final int FLOATING_LIMIT = 4;
  public static final int OUT_OF_RANGE = 5;
  public static final BBacnetEventType changeOfBitstring = new BBacnetEventType(CHANGE_OF_BITSTRING);
  public static final BBacnetEventType changeOfState = new BBacnetEventType(CHANGE_OF_STATE);
  public static final BBacnetEventType changeOfValue = new BBacnetEventType(CHANGE_OF_VALUE);
  public static final BBacnetEventType commandFailure = new BBacnetEventType(COMMAND_FAILURE);
  public static final BBacnetEventType floatingLimit = new BBacnetEventType(FLOATING_LIMIT);
  public static final BBacnetEventType outOfRange = new BBacnetEventType(OUT_OF_RANGE);
  public static final BBacnetEventType DEFAULT = changeOfBitstring;

  public static BBacnetEventType make(int ordinal) { return (BBacnetEventType)changeOfBitstring.getRange().get(ordinal, false); }
  public static BBacnetEventType make(String tag) { return (BBacnetEventType)changeOfBitstring.getRange().get(tag); }

  private BBacnetEventType(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetEventType.class);
}

