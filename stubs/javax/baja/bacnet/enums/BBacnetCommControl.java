// Stand-in for the BACnet driver's DeviceCommunicationControl choice (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetCommControl extends BFrozenEnum
{
  public static final int ENABLE = 0;
  public static final int DISABLE = 1;
  public static final int DISABLE_INITIATION = 2;
  public static final BBacnetCommControl enable = new BBacnetCommControl(ENABLE);
  public static final BBacnetCommControl disable = new BBacnetCommControl(DISABLE);
  public static final BBacnetCommControl disableInitiation = new BBacnetCommControl(DISABLE_INITIATION);
  public static final BBacnetCommControl DEFAULT = enable;

  public static BBacnetCommControl make(int ordinal) { return (BBacnetCommControl)enable.getRange().get(ordinal, false); }
  public static BBacnetCommControl make(String tag) { return (BBacnetCommControl)enable.getRange().get(tag); }

  private BBacnetCommControl(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetCommControl.class);
}

