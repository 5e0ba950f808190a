// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums.BMbusUnit): the units of a data
// record's value, and the framework units each stands for.
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public final class BMbusUnit extends BFrozenEnum
{
  public static final BMbusUnit none = new BMbusUnit(0);
  public static final BMbusUnit wattHour = new BMbusUnit(1);
  public static final BMbusUnit joule = new BMbusUnit(2);
  public static final BMbusUnit cubicMeter = new BMbusUnit(3);
  public static final BMbusUnit kilogram = new BMbusUnit(4);
  public static final BMbusUnit watt = new BMbusUnit(5);
  public static final BMbusUnit cubicMeterPerHour = new BMbusUnit(6);
  public static final BMbusUnit celsius = new BMbusUnit(7);
  public static final BMbusUnit kelvin = new BMbusUnit(8);
  public static final BMbusUnit bar = new BMbusUnit(9);

  /** The framework units of the meter's units; the null unit where none is known. */
  public static BUnit getNiagaraUnits(BMbusUnit unit)
  {
    String[] names = { null, "watt hour", "joule", "cubic meter", "kilogram", "watt", "cubic meters per hour", "celsius", "kelvin", "bar" };
    String name = unit == null ? null : names[unit.getOrdinal()];
    if (name == null) return BUnit.NULL;
    try { return BUnit.getUnit(name); }
    catch (RuntimeException e) { return BUnit.NULL; }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusUnit.class);

  private BMbusUnit(int ordinal) { super(ordinal); }
}
