// Stand-in for the framework's data types (javax.baja.data.DataTypes): the value types a tag or facet may
// have, each with its one-letter symbol.
package javax.baja.data;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public final class DataTypes
{
  private DataTypes() {}

  public static Type[] getTypes() { return TYPES.clone(); }

  /** The int of a data value: a number's int, an enum's ordinal, a boolean's 0 or 1. */
  public static int otoi(javax.baja.sys.BIObject o)
  {
    if (o instanceof javax.baja.sys.BNumber) return (int)((javax.baja.sys.BNumber)o).getNumeric();
    if (o instanceof javax.baja.sys.BBoolean) return ((javax.baja.sys.BBoolean)o).getBoolean() ? 1 : 0;
    if (o instanceof javax.baja.sys.BEnum) return ((javax.baja.sys.BEnum)o).getOrdinal();
    throw new ClassCastException("not an int value: " + o);
  }

  /** The boolean of a data value: a boolean itself, a number or enum other than zero. */
  public static boolean otob(javax.baja.sys.BIObject o)
  {
    if (o instanceof javax.baja.sys.BBoolean) return ((javax.baja.sys.BBoolean)o).getBoolean();
    return otoi(o) != 0;
  }

  /** The type of the symbol, or null. */
  public static Type getBySymbol(char symbol)
  {
    int i = SYMBOLS.indexOf(symbol);
    return i < 0 ? null : TYPES[i];
  }

  public static char getSymbol(Type type)
  {
    for (int i = 0; i < TYPES.length; ++i) if (TYPES[i] == type) return SYMBOLS.charAt(i);
    return 0;
  }

  private static final String SYMBOLS = "sbilfdaroueE";
  private static final Type[] TYPES = { BString.TYPE, BBoolean.TYPE, BInteger.TYPE, BLong.TYPE, BFloat.TYPE, BDouble.TYPE,
    BAbsTime.TYPE, BRelTime.TYPE, BOrd.TYPE, BUnit.TYPE, BDynamicEnum.TYPE, BEnumRange.TYPE };
}
