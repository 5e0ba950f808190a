// Stand-in for the SNMP driver's MIB list entry kind (com.tridium.nSnmp.enums, a package not in this tree).
package com.tridium.nSnmp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSnmpMibEntryTypeEnum
  extends BFrozenEnum
{
  public static final int SCALAR = 0;
  public static final int SEQUENCE_VALUE = 1;
  public static final int SEQUENCE_ELEMENT = 2;
  public static final BSnmpMibEntryTypeEnum scalar = new BSnmpMibEntryTypeEnum(SCALAR);
  public static final BSnmpMibEntryTypeEnum sequenceValue = new BSnmpMibEntryTypeEnum(SEQUENCE_VALUE);
  public static final BSnmpMibEntryTypeEnum sequenceElement = new BSnmpMibEntryTypeEnum(SEQUENCE_ELEMENT);
  public static final BSnmpMibEntryTypeEnum DEFAULT = scalar;

  /** True for an entry that holds a value to read (a scalar or a sequence's value). */
  public boolean isAccessibleValue() { return getOrdinal() != SEQUENCE_ELEMENT; }

  public static BSnmpMibEntryTypeEnum make(int ordinal) { return (BSnmpMibEntryTypeEnum)scalar.getRange().get(ordinal, false); }
  public static BSnmpMibEntryTypeEnum make(String tag) { return (BSnmpMibEntryTypeEnum)scalar.getRange().get(tag); }

  private BSnmpMibEntryTypeEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpMibEntryTypeEnum.class);
}
