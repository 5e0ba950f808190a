// Stand-in for the BACnet driver's character set of a text (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCharacterSetEncoding extends BFrozenEnum
{
  public static final int ISO10646_U_T_F8 = 0;
  public static final int IBM_MICROSOFT_DBCS = 1;
  public static final int JIS_C6226 = 2;
  public static final int UCS4 = 3;
  public static final int UCS2 = 4;
  public static final int ISO8859_1 = 5;
  public static final BCharacterSetEncoding iso10646_UTF8 = new BCharacterSetEncoding(ISO10646_U_T_F8);
  public static final BCharacterSetEncoding ibmMicrosoftDbcs = new BCharacterSetEncoding(IBM_MICROSOFT_DBCS);
  public static final BCharacterSetEncoding jisC6226 = new BCharacterSetEncoding(JIS_C6226);
  public static final BCharacterSetEncoding ucs4 = new BCharacterSetEncoding(UCS4);
  public static final BCharacterSetEncoding ucs2 = new BCharacterSetEncoding(UCS2);
  public static final BCharacterSetEncoding iso8859_1 = new BCharacterSetEncoding(ISO8859_1);
  public static final BCharacterSetEncoding DEFAULT = iso10646_UTF8;

  public static BCharacterSetEncoding make(int ordinal) { return (BCharacterSetEncoding)iso10646_UTF8.getRange().get(ordinal, false); }
  public static BCharacterSetEncoding make(String tag) { return (BCharacterSetEncoding)iso10646_UTF8.getRange().get(tag); }

  private BCharacterSetEncoding(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCharacterSetEncoding.class);
}

