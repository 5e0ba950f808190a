package com.tridium.ccn.util;

/**
* Provides converters from String to various numerical types
*/
public abstract class CcnStringNumberConverter
{
  //Description: Converts a String to a float
  public static float getFloat(String lHopeItsFloat)
  {
    try{
      // The string is tried as a float first, and the int parse is only a fallback. A string that
      // neither accepts rethrows NumberFormatException from the fallback, and a null input throws
      // NullPointerException.
      return Float.valueOf(lHopeItsFloat).floatValue();
    }
    catch(NumberFormatException e){
      return Integer.parseInt(lHopeItsFloat);
    }
  }
  //Description: Converts a String to an int
  public static int getInt(String lHopeItsInt)
  {
    try{
      return Integer.parseInt(lHopeItsInt);
    }
    catch(NumberFormatException e){
      // For example, "2.5" rounds to 3. A value that is not numeric at all still throws.
      return Math.round(Float.valueOf(lHopeItsInt).floatValue());
    }
  }
  //Description: Converts a String to a Float
  public static Float getDsFloat(String lHopeItsFloat, Float defaultDsFloat)
  {
    try{
      // The default is returned only on NumberFormatException, so a null string still throws.
      return new Float(getFloat(lHopeItsFloat));
    }
    catch(NumberFormatException e){
      return defaultDsFloat;
    }
  }
}
