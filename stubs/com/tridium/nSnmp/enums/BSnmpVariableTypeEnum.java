// Stand-in for the SNMP driver's variable type (the SNMP data type of a value) (com.tridium.nSnmp.enums, a package not in this tree).
package com.tridium.nSnmp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSnmpVariableTypeEnum
  extends BFrozenEnum
{
  public static final int INTEGER_TYPE = 0;
  public static final int STRING_TYPE = 1;
  public static final int COUNTER = 2;
  public static final int GAUGE = 3;
  public static final int TIMETICKS = 4;
  public static final int OBJECT_IDENTIFIER = 5;
  public static final int IP_ADDRESS = 6;
  public static final int OPAQUE = 7;
  public static final int COUNTER64 = 8;
  public static final BSnmpVariableTypeEnum integerType = new BSnmpVariableTypeEnum(INTEGER_TYPE);
  public static final BSnmpVariableTypeEnum stringType = new BSnmpVariableTypeEnum(STRING_TYPE);
  public static final BSnmpVariableTypeEnum counter = new BSnmpVariableTypeEnum(COUNTER);
  public static final BSnmpVariableTypeEnum gauge = new BSnmpVariableTypeEnum(GAUGE);
  public static final BSnmpVariableTypeEnum timeticks = new BSnmpVariableTypeEnum(TIMETICKS);
  public static final BSnmpVariableTypeEnum objectIdentifier = new BSnmpVariableTypeEnum(OBJECT_IDENTIFIER);
  public static final BSnmpVariableTypeEnum ipAddress = new BSnmpVariableTypeEnum(IP_ADDRESS);
  public static final BSnmpVariableTypeEnum opaque = new BSnmpVariableTypeEnum(OPAQUE);
  public static final BSnmpVariableTypeEnum counter64 = new BSnmpVariableTypeEnum(COUNTER64);
  public static final BSnmpVariableTypeEnum DEFAULT = integerType;

  public static BSnmpVariableTypeEnum make(int ordinal) { return (BSnmpVariableTypeEnum)integerType.getRange().get(ordinal, false); }
  public static BSnmpVariableTypeEnum make(String tag) { return (BSnmpVariableTypeEnum)integerType.getRange().get(tag); }

  private BSnmpVariableTypeEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpVariableTypeEnum.class);
}
