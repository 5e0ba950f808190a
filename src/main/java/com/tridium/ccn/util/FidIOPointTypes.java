/*
 * Maps a device-type and control/sensor-type pair to a fixed BFidIOPointTypeEntry. getListItem
 * scans a private static table built once when the class loads. The table is grouped by leading
 * value: 1 for DO entries, 2 for AO, 3 for AI and 4 for DI. The numbering has gaps, such as no (2,
 * 10) or (3, 12), and lookups for pairs that are not present return null. The same descriptions
 * appear under more than one code, for example "AI- Relative Humidity" under 3 and 13.
 */
package com.tridium.ccn.util;

//////////////////////////////////////////////////////////////////
// Class FidIOPointTypes
//////////////////////////////////////////////////////////////////
public class FidIOPointTypes
{
  // Scan the static entries array for match and return it
  public static BFidIOPointTypeEntry getListItem(int dt, int cst)
  {
    // The entries array is declared below this method, but a static initializer runs when the
    // class loads, before any static call, so the array is already filled here. Because the array
    // is final and private and never written after construction, reading it needs no locking.
    BFidIOPointTypeEntry[] listItems = entries;
    // The scan is linear and starts from index 0 on every call. Both values must match, so a
    // device type alone never selects an entry.
    for (int i = 0; i < listItems.length; i++)
      if ((listItems[i].getDevicetype() == dt) &&
          (listItems[i].getCtrlSensType() == cst))
      {
        // The first match is returned and the scan stops. If two entries ever shared a pair, the
        // later one would never be found.
        return listItems[i];
      }

    // If not in array return null
    return null;
  }
  //////////////////////////////////////////////////////////////////
  // Static Construction Table
  //////////////////////////////////////////////////////////////////
  private static final BFidIOPointTypeEntry[] entries = new BFidIOPointTypeEntry[]
  {
  new BFidIOPointTypeEntry(1, 1, "DO- Enthalpy", 0,0, " ","0","0"),
  new BFidIOPointTypeEntry(1, 2, "DO- Analog", 0,0, " ","0","0"),
  new BFidIOPointTypeEntry(1, 3, "DO- Interlock", 0,0, " ","0","0"),
  new BFidIOPointTypeEntry(1, 4, "DO- Timeclock", 0,0, " ","0","0"),
  new BFidIOPointTypeEntry(1, 5, "DO- Emergency Backup", 0,0, " ","0","0"),
  new BFidIOPointTypeEntry(1, 6, "DO- Timeclock w Space Temp", 0,0, " ","0","0"),

  new BFidIOPointTypeEntry(2, 1, "AO- Shared Transducer", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 2, "AO- Cooling Coil", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 3, "AO- Heating Coil", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 4, "AO- Duct Reset", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 5, "AO- Humidification", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 6, "AO- Inlet Guide Vane", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 7, "AO- Water Reset", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 8, "AO- Multizone Damper", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 9, "AO- Mixed Air Damper", 1, 9, "TPSI","0.0","16.5"),
  new BFidIOPointTypeEntry(2, 11,"AO- Adaptable", 1, 9,"TPSI","0.0","16.5"),

  new BFidIOPointTypeEntry(3, 1, "AI- 10K Thermistor", 1, 1, "TTEM","-9.0","244.0"),
  new BFidIOPointTypeEntry(3, 2, "AI- RTD Temperature", 1, 1, "TTEM","-9.0","244.0"),
  new BFidIOPointTypeEntry(3, 3, "AI- Relative Humidity", 1, 46, "TPER","0","99"),
  new BFidIOPointTypeEntry(3, 4, "AI- Static Pressure", 1, 4, "TINC","0.0","5.0"),
  new BFidIOPointTypeEntry(3, 5, "AI- 4 20 Milliamp", 1, 5, "TMIL","4.0","20.0"),
  new BFidIOPointTypeEntry(3, 6, "AI- Chiller Delta Temp", 1, 6, "TDTM","-0.9","24.3"),
  new BFidIOPointTypeEntry(3, 7, "AI- 100 Ohm Platinum Temp", 1, 1, "TTEM","-9.0","244.0"),
  new BFidIOPointTypeEntry(3, 8, "AI- Boiler Delta Temp", 1, 8, "TTMP","-3.0","81.0"),
  new BFidIOPointTypeEntry(3, 9, "AI- Generic Analog Input", 1, 0, "TNUM","0","255"),
  new BFidIOPointTypeEntry(3, 10, "AI- 10 Vdc Input", 1, 10, "TVOL","0.0","10.0"),
  new BFidIOPointTypeEntry(3, 11, "AI- 5K Thermistor", 1, 1, "TTEM","-9.0","244.0"), // copy's type 1 temp sensor
  new BFidIOPointTypeEntry(3, 13, "AI- Relative Humidity", 1, 46, "TPER","0","99"),
  new BFidIOPointTypeEntry(3, 14, "AI- Static Pressure", 1, 4, "TINC","0.0","5.0"),
  new BFidIOPointTypeEntry(3, 15, "AI- 4 20 Milliamp", 1, 5, "TMIL","4.0","20.0"),
  new BFidIOPointTypeEntry(3, 16, "AI- Chiller Delta Temp", 1, 6, "TDTM","-0.9","24.3"),
  new BFidIOPointTypeEntry(3, 17, "AI- 100 Ohm Platinum Temp", 1, 1, "TTEM","-9.0","244.0"), // copy's type 2 temp sensor
  new BFidIOPointTypeEntry(3, 18, "AI- Boiler Delta Temp", 1, 8, "TTMP","-3.0","81.0"),

  new BFidIOPointTypeEntry(4, 0, "DI- Sensed Discrete Input", 0,0, " ","0","0"),
  new BFidIOPointTypeEntry(4, 1, "DI- Pulsed Discrete Input", 0,0, " ","0","0"),
  };

}
