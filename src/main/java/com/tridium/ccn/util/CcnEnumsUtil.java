/*
 * Translates numeric CCN codes into display strings: point data types, engineering units, force
 * levels and discrete text offsets, plus one reverse mapping from force-level text back to its
 * number. Every method is static, keeps no state and finds its result through a single switch or a
 * chain of string comparisons. Each one wraps its work in a try block that prints any exception's
 * stack trace and then returns a fallback. The fallback is an empty string for the data type,
 * units and force-level text, 0 for the force-level number, and "0" for the discrete offset.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.messages.CcnMessageConst;

public class CcnEnumsUtil
    implements CcnMessageConst
{
  /**
   * Returns the label for a point data type code. Every code from 0 to 51 has a case, so only
   * codes outside that range reach the default and yield an empty string.
   */
  public static String setProperDataTypeEnum(int dataType)
  {
    try
    {
      switch(dataType)
      {
        case 0:
          return "eightBitFlags";
        case 1:
          return "unsignedChar";
        case 2:
          return "unsignedInt";
        case 3:
        // Reserved codes spread across the range (3–5, 8, 11, 13–15 and 35–47) all share the
        // "notUsed" label instead of falling to the empty default.
        case 4:
        case 5:
        case 8:
        case 11:
        case 13:
        case 14:
        case 15:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
          return "notUsed";
        case 6:
          return "BEST_FloatingPoint";
        case 7:
          return "IEEE_FloatingPoint";
        case 9:
          return "signedChar";
        case 10:
          return "signedInt";
        // Codes 12 and 51 are the two time types. Together with 16–34, they are the codes for
        // which CcnBlkPicPocUtil.setDisplayDigits leaves the digits byte untouched.
        case 12:
          return "timeInTwoBytes";
        case 51:
          return "doubleTimeInFourBytes";
        // Name (16), BCD (17), and phoneNumber, password and ASCII (32–34) are exactly the types
        // for which CcnBlkPicPocUtil.setFieldByteCount writes a byte count.
        case 16:
          return "Name";
        case 17:
          return "BCD";
        // Seven consecutive codes, 25 through 31, collapse to one schedule label, so the label
        // alone cannot recover the code.
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
          return "schedulePointNo";
        case 32:
          return "phoneNumber";
        case 33:
          return "password";
        case 34:
          return "ASCII";
        case 18:
        case 19:
        case 20:
        case 21:
          return "controllerName";

        case 22:
        case 23:
        case 24:
          return "pointName";

        case 48:
          return "linkedFloatingPointValue";
        case 49:
        case 50:
          return "numberOfDecimalPlaces";
        default:
          return"";
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns the unit label for a units code through a switch with no default case. Any code not
   * listed, such as a negative value or one above 136, leaves the switch and gets the empty string
   * at the end.
   */
  public static String setProperUnitsMappingEnum(int unitType)
  {
    try
    {
    switch(unitType)
    {
      case 2:
      case 42:
          return "\u00baF";
      case 3:
      case 43:
          return "\u00baC";
      case 14:
          return "psi";
      case 20:
          return "kgpm";
      case 22:
          return "kgph";
      case 10:
          return "^F";
      case 11:
          return "^C";
      case 6:
      case 34:
          return "\"H2O";
      case 36:
      case 106:
          return "\"Hg";
      case 18:
          return "gph";
      case 28:
          return "klbs/hr";
      case 74:
          return "gps";
      case 7:
          return "Pa";
      case 77:
          return "m2";
      case 76:
          return "sqft";
      case 107:
      case 25:
      case 15:
          return "kPa";
      // Codes 0, 1, 112, 113 and 136 return a single space, which differs from the empty string
      // returned for unlisted codes.
      case 136:
      case 113:
      case 112:
      case 0:
      case 1:
          return " ";
      case 12:
      case 13:
      case 49:
      case 48:
          return "volts";
      case 16:
          return "gpm";
      case 21:
      case 57:
      case 51:
          return "m3/min";
      case 4:
      case 5:
          return "%";
      case 60:
      case 61:
      case 110:
      case 108:
      case 134:
      case 135:
          return "tons";
      case 44:
      case 45:
          return "%RH";
      case 23:
      case 59:
      case 53:
          return "m3/h";
      case 82:
      case 83:
          return "Hz";
      case 99:
      case 98:
          return "usec";
      case 35:
          return "mmH2O";
      case 132:
          return "Gals";
      case 133:
          return "Litres";
      case 8:
      case 9:
          return "mA";
      case 37:
          return "mmHg";
      case 102:
          return "feet";
      case 103:
          return "meters";
        case 24:
            return "psig";
        case 94:
        case 95:
            return "uS";
        case 26:
            return "lbs/hr";
        case 32:
            return "mbtu/h";
        case 72:
            return "btu/lb";
        case 30:
            return "btu/hr";
        case 40:
        case 41:
        case 109:
            return "kW";
        case 39:
        case 38:
            return "kWh";
        case 27:
        case 29:
            return "kg/h";
        case 54:
            return "fpm";
        case 96:
        case 97:
            return "pH";
        case 104:
            // Several labels repeat under different codes: "gpm" for 16 and 104, "kW" for 31, 33,
            // 40, 41 and 109, and "cu Mtr" for 119, 129 and 131. Because of this, the mapping
            // cannot be turned back into a unique code.
            return "gpm";
        case 17:
            return "l/min";
        case 19:
            return "l/h";
        case 46:
        case 47:
            return "amps";
        case 55:
            return "m/sec";
        case 105:
        case 79:
        case 75:
            return "l/sec";
        case 62:
        case 63:
            return "tons/h";
          case 111:
              return "kCal/m";
          case 73:
              return "kJ/Kg";
          case 33:
          case 31:
              return "kW";
          case 52:
              return "cfh";
          case 88:
          case 89:
          case 64:
          case 65:
              return "rpm";
          case 50:
          case 78:
              return "cfm";
          case 68:
          case 69:
          case 87:
          case 86:
              return "hours";
          case 84:
          case 85:
              return "min";
          case 80:
          case 81:
              return "sec";
          case 70:
              return "gals";
          case 71:
              return "litres";
          case 56:
              return "kcfm";
          case 58:
              return "kcfh";
          case 66:
          case 67:
              return "%open";
          case 100:
          case 101:
              return "steps";
          case 92:
          case 93:
              return "pulses";
          case 126:
              return "MBTU";
          case 124:
              return "BTU";
          case 125:
          case 127:
              // "Kwh" for 125 and 127 differs in case from the "kWh" returned for 38 and 39, so a
              // case-sensitive comparison treats them as different labels.
              return "Kwh";
          case 128:
              return "cu ft";
          case 130:
              return "K cu ft";
          case 129:
              return "cu Mtr";
          case 131:
              return "cu Mtr";
          case 121:
          case 123:
              return "Kg";
          case 120:
              return "lbs";
          case 122:
              return "Klbs";
          case 90:
          case 91:
              return "kWh/p";
          case 116:
          case 117:
              return "PPM";
          case 118:
              return "KGal";
          case 119:
              return "cu Mtr";
          case 115:
          case 114:
              return "cycles";
      }


    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Converts a force-level string of the form "LevelN" to its description. The five characters of
   * "Level" are removed and the rest is parsed as an int, so "Level4" gives 4 and therefore
   * "Supervisor override".
   */
  public static String setProperForceLevel(String dataType)
  {
    try
    {
      int idataType = 0;
      // A null, a single space, or any text not starting with "Level" leaves the level at 0, whose
      // description is a single space.
      if(dataType != null && !dataType.equalsIgnoreCase(" ") && dataType.startsWith("Level"))
      {
        String strDataType = dataType.substring(5);
        // A non-numeric suffix makes parseInt throw. Examples are "Level 4", whose suffix " 4" has
        // a leading space, and a bare "Level", whose suffix is empty. The catch below then returns
        // an empty string instead of a description.
        idataType = Integer.parseInt(strDataType);
      }
      switch(idataType)
      {
        case 0:
          return  " ";
        case 1:
          return  "Service tool override";
        case 2:
          return  "Internal safety override";
        case 3:
          return  "Service tool command ON" ;
        case 4:
          return  "Supervisor override" ;
        case 5:
          return  "Offsite monitoring override" ;
        case 6:
           return  "Minimum OFF or ON time command rejection" ;
        case 7:
          return  "Controlling POC commands" ;
        case 8:
          return  "BEST command" ;
        case 9:
          return  "Temperature override" ;
        case 10:
          return  "Loadshed" ;
        // Levels 11 to 15 share the "spare" label. Numbers outside 0–15, negative ones included,
        // take the default single space.
        case 11:case 12:case 13:case 14:case 15:
          return  "spare" ;
        default:
          return  " ";
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }
   /**
    * Reverse of setProperForceLevel: it matches the description ignoring case and returns its
    * level number. Unknown text returns 0, the same as the single-space description for level 0. A
    * null argument throws inside the try and also ends at 0.
    */
   public static int setProperForceLevelForEntry(String dataType)
  {
    try
    {

      if (dataType.equalsIgnoreCase(" "))
      {
        return 0;
      }
      if(dataType.equalsIgnoreCase("Service tool override"))
      {
        return 1;
      }
      if(dataType.equalsIgnoreCase("Internal safety override"))
      {
        return 2;
      }
      if(dataType.equalsIgnoreCase("Service tool command ON"))
      {
        return 3;
      }
        if(dataType.equalsIgnoreCase("Supervisor override"))
      {
        return 4;
      }
        if(dataType.equalsIgnoreCase("Offsite monitoring override"))
      {
        return 5;
      }
        if(dataType.equalsIgnoreCase("Minimum OFF or ON time command rejection"))
      {
        return 6;
      }
        if(dataType.equalsIgnoreCase("Controlling POC commands"))
      {
        return 7;
      }
      if(dataType.equalsIgnoreCase("BEST command"))
      {
        return 8;
      }
       if(dataType.equalsIgnoreCase("Temperature override"))
      {
        return 9;
      }
       if(dataType.equalsIgnoreCase("Loadshed"))
      {
        return 10;
      }
       // "spare" maps back only to 11, so levels 12–15 come back as 11 after a round trip through
       // setProperForceLevel and this method.
       if(dataType.equalsIgnoreCase("spare"))
      {
        return 11;
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Returns the discrete state text for a text offset. Most states come in pairs of codes: for
   * example, 2 and 5 are "Stop" while 3 and 4 are "Start".
   */
  public static String setProperDiscreteOffset(int offSet)
  {

    try
    {
      switch(offSet)
      {
        case 73:
            return "Slave";
        case 72:
            return "Master";
        case 71:
            return "Metric";
        case 70:
            return "U.S.";
        case 69:
            return "Or";
        case 68:
            return "And";
        case 67:
            return "Tone";
        case 66:
            return "Pulse";
        case 65:
            return "CCN";
        case 64:
            return "Local";
        case 63:
            return "Full";
        case 62:
            return "Reduced";
        case 61:
            return "Brine";
        case 60:
            return "Water";
        // Offset 0 returns "0", which is also what any unlisted offset returns at the end, such as
        // 74 or a negative value. The result alone therefore cannot tell these apart.
        case 0:
            return "0";
        case 1:
            return "1";
        case 2:case 5:
            return "Stop";
        case 3:
            return "Start";
        case 4:
            return "Start";
        case 6:case 9:
            return "Disable";
        case 7:case 8:
            return "Enable";
        case 10:case 13:
            return "Off";
        case 11:case 12:case 58:
            return "On";
        case 14:case 17:
            return "Close";
        case 15:case 16:
            return "Open";
        case 18:case 21:
            return "Low";
        case 19:case 20:
            return "High";
        case 22:case 25:case 44:
            return "Normal";
        case 23:case 24:
            return "Alarm";
        case 26:case 29:
            return "EmergencyStop";
        case 27:case 28:
            return "Enabled";
        case 30:case 33:
            return "No";
        case 31:case 32:
            return "Yes";
        case 34:case 37:
            return "False";
        case 35:case 36:
            return "True";
        case 38:
            return "Discrete";
        case 39:
            return "Analog";
        case 40:
            return "Linear";
        case 41:
            return "NonLinear";
        case 42:
            return "Flow";
        case 43:
            return "Energy";
        case 45:
            return "Invert";
        case 46:case 47:
            return" ";
        case 48:
            return "Clean";
        case 49:
            return "Dirty";
        case 50:
            return "Cool";
        case 51:
            return "Heat";
        case 52:
            return "Down";
        case 53:
            return "Up";
        case 54:
            return "Slow";
        case 55:
            return "Fast";
        case 56:
            return "Manual";
        case 57:case 59:
            return "Auto";
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return "0";
  }
}
