package com.tridium.kitControl.hvac;

/**
 * Psychrometric holds moist air formulas for the HVAC and energy blocks, in inch-pound units
 * (degrees Fahrenheit, percent relative humidity, BTU per pound of dry air) at standard
 * sea level pressure.
 */
public final class Psychrometric
{
  private Psychrometric() {}

  /**
   * Returns the enthalpy in BTU per pound of dry air of air at the given dry bulb temperature
   * (degrees Fahrenheit) and relative humidity (percent), e.g. 75 F and 50 % give about 28.1.
   */
  public static double enthalpy(float tempF, float relativeHumidity)
  {
    double w = humidityRatio(tempF, relativeHumidity);
    return 0.240 * tempF + w * (1061.0 + 0.444 * tempF);
  }

  /**
   * Pounds of water vapour per pound of dry air.
   */
  private static double humidityRatio(double tempF, double relativeHumidity)
  {
    double pw = relativeHumidity / 100.0 * saturationPressure(tempF);
    return 0.621945 * pw / (STD_PRESSURE_KPA - pw);
  }

  /**
   * Saturation vapour pressure of water in kPa (Magnus form, over water).
   */
  private static double saturationPressure(double tempF)
  {
    double tc = (tempF - 32.0) / 1.8;
    return 0.61078 * Math.exp(17.27 * tc / (tc + 237.3));
  }

  private static final double STD_PRESSURE_KPA = 101.325;
}
