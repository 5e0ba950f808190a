package com.tridium.nrio.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BThermistorType3Type is the specific thermistor that is used to convert
 * the input resistance value to degrees celcius.
 *
 */
public class BThermistorType3Type
  extends BAbstractThermistorType
{

  protected BThermistorType3Type()
  {
  }

  /**
   * Converts resistance to degrees Celsius using the table below; both tables must stay the same
   * length with _ohms strictly ascending.
   */
  public float convertValue(float ohm)
  {
    int index = 0;
    int size = _ohms.length;

    // Check to see if it is off the end of the
    // known values exit immediately
    if(ohm < _ohms[0])
      return _celcius[0];
    else
    if(ohm >= _ohms[size - 1])
      return _celcius[size - 1];

    // Find where to convert to celcius
    for(int i = 0; i < size - 1; ++i)
    {
      // Bounds checks above guarantee a match here, so index always lands on a valid segment with
      // index + 1 in range.
      if(ohm >= _ohms[i] && ohm < _ohms[i + 1])
      {
        index = i;
        break;
      }
    }

    // Get values to use for celcius calculation
    float ohm2 = _ohms[index];
    // Neighbouring table points bracketing ohm; e.g. 9000 ohms falls between 8197 (30 C) and 10000
    // (25 C).
    float ohm3 = _ohms[index + 1];
    float celcius2 = _celcius[index];
    float celcius3 = _celcius[index + 1];

    // Calculate value for celcius by linear interpolation
    // [1] Get difference between ohm and ohm2
    // [2] Multiply difference with ratio of difference in celcius over difference in ohms
    // [3] Subtract calculated
    double value = celcius2 - (((ohm2 - ohm) * (celcius2 - celcius3)) / (ohm2 - ohm3));

    // Example: 9000 ohms gives 30 - (803 * 5 / 1803), about 27.77 C. Inputs below 0 clamp to 165
    // C, at or above 100000 to -25 C.
    return (float) value;
  }

//////////////////////////////////////////////////////////////////////////
// Convenience
//////////////////////////////////////////////////////////////////////////

  public static final BThermistorType3Type INSTANCE = new BThermistorType3Type();

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BThermistorType3Type.class);
  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////////////////////

  private static float[] _ohms    =
  {
      0.0f,
      610.0f,
      1060.0f,
      1690.0f,
      2320.0f,
      3250.0f,
      4620.0f,
      6240.0f,
      8197.0f,
      10000.0f,
      12268.0f,
      15136.0f,
      18787.0f,
      23462.0f,
      29490.0f,
      37316.0f,
      47549.0f,
      61030.0f,
      78930.0f,
      100000.0f
  };

  /**
   * Temperatures fall as resistance rises; each entry pairs with the _ohms entry at the same
   * index.
   */
  private static float[] _celcius =
  {
      165.0f,
      110.0f,
      90.0f,
      75.0f,
      65.0f,
      55.0f,
      45.0f,
      37.0f,
      30.0f,
      25.0f,
      20.0f,
      15.0f,
      10.0f,
      5.0f,
      0.0f,
      -5.0f,
      -10.0f,
      -15.0f,
      -20.0f,
      -25.0f
  };
}
