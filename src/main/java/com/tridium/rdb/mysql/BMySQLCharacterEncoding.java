package com.tridium.rdb.mysql;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of the two character set encoding schemes supported by MySQL:<br>
 * <ul>
 *     <li><b>latin_1</b>, the default, and</li>
 *     <li><b>utf8</b>, another widely used standard supporting more character sets, including those relevant for Asian languages</li>
 * </ul>
 */
public final class BMySQLCharacterEncoding
  extends BFrozenEnum
{
  ////////////////////////////////////////////////////////////////////////
  // BEnum Support
  ////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int LATIN_1 = 0;
  /**
   * The ordinals are the persisted values, so they must stay 0 and 1 in this order; the range maps
   * them back to latin1 and utf8.
   */
  public static final int UTF_8 = 1;

////////////////////////////////////////////////////////////////
// Enum Range
////////////////////////////////////////////////////////////////

  public static final BMySQLCharacterEncoding latin1 = new BMySQLCharacterEncoding(LATIN_1);
  public static final BMySQLCharacterEncoding utf8 = new BMySQLCharacterEncoding(UTF_8);

  public static final Type TYPE = Sys.loadType(BMySQLCharacterEncoding.class);

  public static BMySQLCharacterEncoding make(int ordinal)
  {
    // Ordinals outside the range give null here, because the lookup is made with a false flag
    // rather than throwing.
    return (BMySQLCharacterEncoding)latin1.getRange().get(ordinal, false);
  }

  public static BMySQLCharacterEncoding make(String tag)
  {
    // Looks the tag up in the same range as the ordinal form, so a tag must match a declared
    // constant name.
    return (BMySQLCharacterEncoding)latin1.getRange().get(tag);
  }

  private BMySQLCharacterEncoding(int ordinal)
  {
    super(ordinal);
  }

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public static final BMySQLCharacterEncoding DEFAULT = BMySQLCharacterEncoding.latin1;
}
