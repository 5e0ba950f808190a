// Stand-in for the framework's units (javax.baja.units): a unit of measure with its symbol and its
// linear conversion (scale, offset) to the base unit of its dimension. Encoded as its name.
package javax.baja.units;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnit extends BSimple implements javax.baja.data.BIDataValue
{
  public static final BUnit NULL = new BUnit("null", "", "", 1, 0);
  public static final BUnit DEFAULT = NULL;

  public static BUnit make(String name, String symbol, String dimension, double scale, double offset)
  {
    return new BUnit(name, symbol, dimension, scale, offset);
  }

  public static BUnit make(String name, String symbol, BDimension dimension, double scale, double offset)
  {
    BUnit u = make(name, symbol, dimension, scale);
    return offset == 0 ? u : new BUnit(name, symbol, u.dimension, scale, offset);
  }

  public static BUnit make(String name, String symbol, BDimension dimension, double scale)
  {
    return new BUnit(name, symbol, dimension.name(), scale, 0);
  }

  public static BUnit make(String name, String symbol) { return new BUnit(name, symbol, "", 1, 0); }
  public static BUnit make(String name, BDimension dimension) { return make(name, name, dimension, 1); }

  /** A unit by name from the unit database. */
  public static BUnit getUnit(String name) { return UnitDatabase.getUnit(name); }

  private BUnit(String name, String symbol, String dimension, double scale, double offset)
  {
    this.name = name; this.symbol = symbol; this.dimension = dimension; this.scale = scale; this.offset = offset;
  }

  public String getUnitName() { return name; }
  /** The unit's name for display. */
  public String getUnitName(Context cx) { return name; }
  public String getSymbol() { return symbol; }
  public String getSymbol(Context cx) { return symbol; }
  public BDimension getDimension() { return BDimension.of(dimension); }
  public double getScale() { return scale; }
  public double getOffset() { return offset; }
  /**
   * Always false in this stub, whereas the framework's units carry a prefix flag from the unit
   * database.
   */
  public boolean getIsPrefix() { return false; }
  public boolean isNull() { return this == NULL || name.equals("null"); }

  public double toBase(double v) { return v * scale + offset; }
  public double fromBase(double v) { return (v - offset) / scale; }
  public boolean isConvertible(BUnit u) { return !isNull() && dimension.equals(u.dimension); }
  public double convertTo(BUnit to, double v) { return to.fromBase(toBase(v)); }

  public String encodeToString() { return name; }
  public BObject decodeFromString(String s) { return s.equals("null") ? NULL : getUnit(s); }
  public String toString(Context cx) { return isNull() ? "" : symbol; }

  public boolean equals(Object o) { return o instanceof BUnit && ((BUnit)o).name.equals(name); }
  public int hashCode() { return name.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name, symbol, dimension;
  private final double scale, offset;
}
