package com.tridium.ccn.enums;

import com.tridium.ccn.util.CcnEnumsUtil;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * CCN point data types. Several data type codes share one kind (the controller, point and
 * schedule names, the unused codes); make() gives the kind of any code, with the same names
 * CcnEnumsUtil.setProperDataTypeEnum gives.
 */
public final class BCcnDataTypeEnum extends BFrozenEnum
{
  public static final BCcnDataTypeEnum eightBitFlags = new BCcnDataTypeEnum(0);
  public static final BCcnDataTypeEnum unsignedChar = new BCcnDataTypeEnum(1);
  public static final BCcnDataTypeEnum unsignedInt = new BCcnDataTypeEnum(2);
  public static final BCcnDataTypeEnum notUsed = new BCcnDataTypeEnum(3);
  public static final BCcnDataTypeEnum BEST_FloatingPoint = new BCcnDataTypeEnum(6);
  public static final BCcnDataTypeEnum IEEE_FloatingPoint = new BCcnDataTypeEnum(7);
  public static final BCcnDataTypeEnum signedChar = new BCcnDataTypeEnum(9);
  public static final BCcnDataTypeEnum signedInt = new BCcnDataTypeEnum(10);
  public static final BCcnDataTypeEnum timeInTwoBytes = new BCcnDataTypeEnum(12);
  public static final BCcnDataTypeEnum Name = new BCcnDataTypeEnum(16);
  public static final BCcnDataTypeEnum BCD = new BCcnDataTypeEnum(17);
  public static final BCcnDataTypeEnum controllerName = new BCcnDataTypeEnum(18);
  public static final BCcnDataTypeEnum pointName = new BCcnDataTypeEnum(22);
  public static final BCcnDataTypeEnum schedulePointNo = new BCcnDataTypeEnum(25);
  public static final BCcnDataTypeEnum phoneNumber = new BCcnDataTypeEnum(32);
  public static final BCcnDataTypeEnum password = new BCcnDataTypeEnum(33);
  public static final BCcnDataTypeEnum ASCII = new BCcnDataTypeEnum(34);
  public static final BCcnDataTypeEnum linkedFloatingPointValue = new BCcnDataTypeEnum(48);
  public static final BCcnDataTypeEnum numberOfDecimalPlaces = new BCcnDataTypeEnum(49);
  public static final BCcnDataTypeEnum doubleTimeInFourBytes = new BCcnDataTypeEnum(51);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnDataTypeEnum.class);

  /** The kind of a data type code; codes with no kind are notUsed. */
  public static BCcnDataTypeEnum make(int dataType)
  {
    String tag = CcnEnumsUtil.setProperDataTypeEnum(dataType);
    if (tag.isEmpty()) return notUsed;
    return (BCcnDataTypeEnum)eightBitFlags.getRange().get(tag);
  }

  private BCcnDataTypeEnum(int ordinal) { super(ordinal); }
}
