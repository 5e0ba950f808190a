// Stand-in for the framework's unit database (javax.baja.units): the units this tree names, by name,
// with their conversions to the base unit of their dimension (kelvin for temperature).
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UnitDatabase
{
  private static final Map<String, BUnit> UNITS = new LinkedHashMap<>();

  private static void add(String name, String symbol, String dim, double scale, double offset)
  {
    UNITS.put(name, BUnit.make(name, symbol, dim, scale, offset));
  }

  static
  {
    add("celsius", "°C", "temperature", 1, 273.15);
    add("fahrenheit", "°F", "temperature", 5.0 / 9, 273.15 - 32 * 5.0 / 9);
    add("kelvin", "K", "temperature", 1, 0);
    add("percent", "%", "", 1, 0);
    add("percent relative humidity", "%RH", "", 1, 0);
    add("btu per pound", "BTU/lb", "specific energy", 2326, 0);
    add("kilojoules per kilogram", "kJ/kg", "specific energy", 1000, 0);
    add("second", "s", "time", 1, 0);
    add("minute", "min", "time", 60, 0);
    add("hour", "h", "time", 3600, 0);
    add("kilowatt", "kW", "power", 1000, 0);
    add("watt", "W", "power", 1, 0);
    add("kilowatt hour", "kWh", "energy", 3.6e6, 0);
    add("pascal", "Pa", "pressure", 1, 0);
    add("volt", "V", "voltage", 1, 0);
    add("ampere", "A", "current", 1, 0);
    add("degree days fahrenheit", "°F·d", "", 1, 0);
  }

  public static UnitDatabase getDefault() { return INSTANCE; }

  /** The unit of that name; a name the database does not hold makes a unit with that symbol. */
  public static synchronized BUnit getUnit(String name)
  {
    return UNITS.computeIfAbsent(name, n -> BUnit.make(n, n));
  }

  /** The units grouped by the quantity (dimension name) they measure, in the order they were added. */
  public synchronized Quantity[] getQuantities()
  {
    Map<String, Quantity> byName = new LinkedHashMap<>();
    for (BUnit u : UNITS.values())
    {
      String q = u.getDimension().encodeToString();
      byName.computeIfAbsent(q.isEmpty() ? "dimensionless" : q, Quantity::new).units.add(u);
    }
    return byName.values().toArray(new Quantity[0]);
  }

  public static final class Quantity
  {
    Quantity(String name) { this.name = name; }
    public BUnit[] getUnits() { return units.toArray(new BUnit[0]); }
    public String toString() { return name; }
    private final String name;
    private final java.util.List<BUnit> units = new java.util.ArrayList<>();
  }

  private static final UnitDatabase INSTANCE = new UnitDatabase();

  private UnitDatabase() {}
}
