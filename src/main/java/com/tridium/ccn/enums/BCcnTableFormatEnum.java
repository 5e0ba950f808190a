/*
 * Frozen Baja enum naming nine table formats with ordinals 0 through 8, one shared instance per
 * format. The make factories resolve an ordinal or a tag to that instance. NONE_TABLE_FORMAT takes
 * the highest ordinal, 8, not 0.
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCcnTableFormatEnum extends BFrozenEnum
{
  /**
   * Ordinals run without gaps from 0 to 8. A new format must take 9 and get a matching instance
   * below.
   */
  public static final int PIC_TABLE_FORMAT = 0;
  public static final int POC_TABLE_FORMAT = 1;
  public static final int DATA_TABLE_FORMAT = 2;
  public static final int DEVICE_TABLE_FORMAT = 3;
  public static final int DATE_TIME_TABLE_FORMAT = 4;
  public static final int JACE_CONFIG_TABLE_FORMAT = 5;
  public static final int AH_TABLE_FORMAT = 6;
  public static final int FID_TABLE_FORMAT = 7;
  public static final int NONE_TABLE_FORMAT = 8;

  /**
   * PicTableFormat holds ordinal 0 and is the instance both make overloads go through to reach the
   * range.
   */
  public static final BCcnTableFormatEnum PicTableFormat = new BCcnTableFormatEnum(PIC_TABLE_FORMAT);
  public static final BCcnTableFormatEnum PocTableFormat = new BCcnTableFormatEnum(POC_TABLE_FORMAT);
  public static final BCcnTableFormatEnum DataTableFormat = new BCcnTableFormatEnum(DATA_TABLE_FORMAT);
  public static final BCcnTableFormatEnum DeviceTableFormat = new BCcnTableFormatEnum(DEVICE_TABLE_FORMAT);
  public static final BCcnTableFormatEnum DateTimeTableFormat = new BCcnTableFormatEnum(DATE_TIME_TABLE_FORMAT);
  public static final BCcnTableFormatEnum JaceConfigTableFormat = new BCcnTableFormatEnum(JACE_CONFIG_TABLE_FORMAT);
  public static final BCcnTableFormatEnum AhTableFormat = new BCcnTableFormatEnum(AH_TABLE_FORMAT);
  public static final BCcnTableFormatEnum FidTableFormat = new BCcnTableFormatEnum(FID_TABLE_FORMAT);
  public static final BCcnTableFormatEnum NoneTableFormat = new BCcnTableFormatEnum(NONE_TABLE_FORMAT);


  public Type getType() { return TYPE; }
  /**
   * TYPE is returned by getType for every format instance.
   */
  public static final Type TYPE = Sys.loadType(BCcnTableFormatEnum.class);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static BCcnTableFormatEnum make(int ordinal)
  {
    // For example, make(DATA_TABLE_FORMAT), which is make(2), returns DataTableFormat.
    return (BCcnTableFormatEnum)PicTableFormat.getRange().get(ordinal, false);
  }

  public static BCcnTableFormatEnum make(String tag)
  {
    // Tag lookup over the same range the ordinal overload uses.
    return (BCcnTableFormatEnum)PicTableFormat.getRange().get(tag);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BCcnTableFormatEnum(int ordinal) { super(ordinal); }
}
