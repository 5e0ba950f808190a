// Stand-in for the SNMP driver's MIB object access (com.tridium.nSnmp.enums, a package not in this tree).
package com.tridium.nSnmp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSnmpAccessEnum
  extends BFrozenEnum
{
  public static final int NOT_ACCESSIBLE = 0;
  public static final int READ_ONLY = 1;
  public static final int READ_WRITE = 2;
  public static final int WRITE_ONLY = 3;
  public static final int READ_CREATE = 4;
  public static final int ACCESSIBLE_FOR_NOTIFY = 5;
  public static final BSnmpAccessEnum notAccessible = new BSnmpAccessEnum(NOT_ACCESSIBLE);
  public static final BSnmpAccessEnum readOnly = new BSnmpAccessEnum(READ_ONLY);
  public static final BSnmpAccessEnum readWrite = new BSnmpAccessEnum(READ_WRITE);
  public static final BSnmpAccessEnum writeOnly = new BSnmpAccessEnum(WRITE_ONLY);
  public static final BSnmpAccessEnum readCreate = new BSnmpAccessEnum(READ_CREATE);
  public static final BSnmpAccessEnum accessibleForNotify = new BSnmpAccessEnum(ACCESSIBLE_FOR_NOTIFY);
  public static final BSnmpAccessEnum DEFAULT = notAccessible;

  public static BSnmpAccessEnum make(int ordinal) { return (BSnmpAccessEnum)notAccessible.getRange().get(ordinal, false); }
  public static BSnmpAccessEnum make(String tag) { return (BSnmpAccessEnum)notAccessible.getRange().get(tag); }

  private BSnmpAccessEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpAccessEnum.class);
}
