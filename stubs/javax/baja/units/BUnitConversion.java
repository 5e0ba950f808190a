// Stand-in for the framework's unit conversion choice (javax.baja.units.BUnitConversion): show values
// in their own units (none), metric or English units.
package javax.baja.units;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnitConversion extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int METRIC = 1;
  public static final int ENGLISH = 2;

  public static final BUnitConversion none = new BUnitConversion(NONE);
  public static final BUnitConversion metric = new BUnitConversion(METRIC);
  public static final BUnitConversion english = new BUnitConversion(ENGLISH);
  public static final BUnitConversion DEFAULT = none;

  public static BUnitConversion make(int ordinal) { return (BUnitConversion)none.getRange().get(ordinal); }
  public static BUnitConversion make(String tag) { return (BUnitConversion)none.getRange().get(tag); }

  /** The unit values are shown in: the stand-in unit database has no metric/English pairs, so the unit itself. */
  public BUnit getDesiredUnit(BUnit unit) { return unit; }

  /** The pairs of units the english and metric systems swap. */
  public static Entry[] getEntries()
  {
    return new Entry[] {
      new Entry(UnitDatabase.getUnit("fahrenheit"), UnitDatabase.getUnit("celsius")),
      new Entry(UnitDatabase.getUnit("btu per pound"), UnitDatabase.getUnit("kilojoules per kilogram")) };
  }

  public static final class Entry
  {
    Entry(BUnit english, BUnit metric) { this.english = english; this.metric = metric; }
    public BUnit getEnglish() { return english; }
    public BUnit getMetric() { return metric; }
    private final BUnit english, metric;
  }

  private BUnitConversion(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnitConversion.class);
}
