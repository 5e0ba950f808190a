// Stand-in for the BACnet driver's binary present value (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetBinaryPv extends BFrozenEnum
{
  public static final int INACTIVE = 0, ACTIVE = 1;
  public static final BBacnetBinaryPv inactive = new BBacnetBinaryPv(INACTIVE);
  public static final BBacnetBinaryPv active = new BBacnetBinaryPv(ACTIVE);
  public static final BBacnetBinaryPv DEFAULT = inactive;

  public boolean isActive() { return getOrdinal() == ACTIVE; }

  private BBacnetBinaryPv(int ordinal) { super(ordinal); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetBinaryPv.class);
}

