package com.tridium.ccn.enums;

/**
 * The engineering units of CCN points. A controller gives each point an imperial unit code (even);
 * the code after it (odd) is its metric counterpart, e.g. 2 (degrees F) and 3 (degrees C), 14 (psi)
 * and 15 (kPa); CcnEnumsUtil.setProperUnitsMappingEnum names the codes. A metric value is
 * slopM * imperial value + offsetC, shown with decimalAdjust more decimal places.
 */
public final class BCcnUnitMappingEnum
{
  /** The unit code a point of the given unit code shows in metric or imperial display. */
  public static int parseId(int units, boolean displayMetric)
  {
    int imperial = units & ~1;
    return displayMetric ? imperial + 1 : imperial;
  }

  public static double getSlopM(int units)
  {
    return conversion(units)[0];
  }

  public static double getOffsetC(int units)
  {
    return conversion(units)[1];
  }

  public static int getDecimalAdjust(int units)
  {
    double slope = getSlopM(units);
    return slope < 1 ? (int)Math.ceil(-Math.log10(slope)) : 0;
  }

  /** Slope and offset from the imperial unit of a code to its metric unit. */
  private static double[] conversion(int units)
  {
    switch (units & ~1)
    {
      case 2: case 42: return new double[] { 5.0 / 9.0, -160.0 / 9.0 };   // F to C
      case 10: return new double[] { 5.0 / 9.0, 0 };                      // delta F to delta C
      case 6: return new double[] { 249.0889, 0 };                         // in H2O to Pa
      case 14: case 24: return new double[] { 6.894757, 0 };               // psi to kPa
      case 16: case 18: case 20: case 22: case 70: case 74: case 132:
        return new double[] { 3.785412, 0 };                               // gallons to litres
      case 26: return new double[] { 0.4535924, 0 };                       // lbs to kg
      case 28: return new double[] { 453.5924, 0 };                        // klbs to kg
      case 30: return new double[] { 0.00029307107, 0 };                   // btu/h to kW
      case 32: return new double[] { 0.29307107, 0 };                      // mbtu/h to kW
      case 34: case 36: return new double[] { 25.4, 0 };                   // inches to mm
      case 50: case 52: return new double[] { 0.02831685, 0 };             // cubic feet to cubic metres
      case 54: return new double[] { 0.00508, 0 };                         // ft/min to m/s
      case 56: case 58: return new double[] { 28.31685, 0 };               // kilo cubic feet to cubic metres
      case 72: return new double[] { 2.326, 0 };                           // btu/lb to kJ/kg
      case 76: return new double[] { 0.09290304, 0 };                      // sq ft to sq m
      case 78: return new double[] { 0.4719474, 0 };                       // cfm to l/s
      case 102: return new double[] { 0.3048, 0 };                         // feet to metres
      case 104: return new double[] { 0.06309020, 0 };                     // gpm to l/s
      case 106: return new double[] { 3.386389, 0 };                       // in Hg to kPa
      case 108: return new double[] { 3.516853, 0 };                       // tons to kW
      case 110: return new double[] { 50.4, 0 };                           // tons to kcal/min
      default: return new double[] { 1, 0 };
    }
  }

  private BCcnUnitMappingEnum() {}
}
