// Stand-in for the BACnet driver's object type (only the types named here are fixed; others are proprietary) (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetObjectType extends BFrozenEnum
{
  public static final int ANALOG_INPUT = 0, ANALOG_OUTPUT = 1, ANALOG_VALUE = 2, BINARY_INPUT = 3, BINARY_OUTPUT = 4,
    BINARY_VALUE = 5, CALENDAR = 6, COMMAND = 7, DEVICE = 8, EVENT_ENROLLMENT = 9, FILE = 10, GROUP = 11,
    LOOP = 12, MULTI_STATE_INPUT = 13, MULTI_STATE_OUTPUT = 14, NOTIFICATION_CLASS = 15, PROGRAM = 16, SCHEDULE = 17,
    AVERAGING = 18, MULTI_STATE_VALUE = 19, TREND_LOG = 20, EVENT_LOG = 25, TREND_LOG_MULTIPLE = 27;
  public static final BBacnetObjectType analogInput = new BBacnetObjectType(ANALOG_INPUT);
  public static final BBacnetObjectType analogOutput = new BBacnetObjectType(ANALOG_OUTPUT);
  public static final BBacnetObjectType analogValue = new BBacnetObjectType(ANALOG_VALUE);
  public static final BBacnetObjectType binaryInput = new BBacnetObjectType(BINARY_INPUT);
  public static final BBacnetObjectType binaryOutput = new BBacnetObjectType(BINARY_OUTPUT);
  public static final BBacnetObjectType binaryValue = new BBacnetObjectType(BINARY_VALUE);
  public static final BBacnetObjectType calendar = new BBacnetObjectType(CALENDAR);
  public static final BBacnetObjectType command = new BBacnetObjectType(COMMAND);
  public static final BBacnetObjectType device = new BBacnetObjectType(DEVICE);
  public static final BBacnetObjectType eventEnrollment = new BBacnetObjectType(EVENT_ENROLLMENT);
  public static final BBacnetObjectType file = new BBacnetObjectType(FILE);
  public static final BBacnetObjectType group = new BBacnetObjectType(GROUP);
  public static final BBacnetObjectType loop = new BBacnetObjectType(LOOP);
  public static final BBacnetObjectType multiStateInput = new BBacnetObjectType(MULTI_STATE_INPUT);
  public static final BBacnetObjectType multiStateOutput = new BBacnetObjectType(MULTI_STATE_OUTPUT);
  public static final BBacnetObjectType notificationClass = new BBacnetObjectType(NOTIFICATION_CLASS);
  public static final BBacnetObjectType program = new BBacnetObjectType(PROGRAM);
  public static final BBacnetObjectType schedule = new BBacnetObjectType(SCHEDULE);
  public static final BBacnetObjectType averaging = new BBacnetObjectType(AVERAGING);
  public static final BBacnetObjectType multiStateValue = new BBacnetObjectType(MULTI_STATE_VALUE);
  public static final BBacnetObjectType trendLog = new BBacnetObjectType(TREND_LOG);
  public static final BBacnetObjectType eventLog = new BBacnetObjectType(EVENT_LOG);
  public static final BBacnetObjectType trendLogMultiple = new BBacnetObjectType(TREND_LOG_MULTIPLE);
  public static final BBacnetObjectType DEFAULT = analogInput;

  public static BBacnetObjectType make(int ordinal) { return (BBacnetObjectType)analogInput.getRange().get(ordinal, false); }

  /** True for a type this enum names. */
  public static boolean isFixed(int type)
  {
    // This stub's range holds only the 23 types declared here. So for a standard type it leaves
    // out, such as 21 (life-safety-point in BACnet), isFixed is false and tag gives
    // "proprietary21", unlike the driver, whose enum names the standard types.
    for (int o : analogInput.getRange().getOrdinals()) if (o == type) return true;
    return false;
  }

  /** The facets of an object identifier of the type (for its editor). */
  public static javax.baja.sys.BFacets getObjectIdFacets(int type) { return javax.baja.sys.BFacets.make("objectType", javax.baja.sys.BInteger.make(type)); }

  /** The tag of a type, "proprietary<n>" for one it does not name. */
  public static String tag(int type) { return isFixed(type) ? make(type).getTag() : "proprietary" + type; }

  private BBacnetObjectType(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectType.class);
}

