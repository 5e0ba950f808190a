/*
 * Holds one I/O point type entry. Its device type and control/sensor type identify the entry, and
 * it also carries a display format, a units code, a text code and low/high limits kept as strings.
 * The constructor sets every field. The fields are also public, so callers can change them after
 * construction, and the getters and toString then reflect that.
 */
package com.tridium.ccn.util;

//////////////////////////////////////////////////////////////////
// Class FidIOPointTypeEntry
//////////////////////////////////////////////////////////////////
public class FidIOPointTypeEntry
{
  //////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////
  public FidIOPointTypeEntry(int deviceType, int ctrlSensType, String description, int dispFormat, int units, String euc, String loLim, String hiLim)
  {
    // The constructor stores its arguments without validation, so null strings are kept as given.
    this.deviceType = deviceType;
    this.ctrlSensType = ctrlSensType;
    this.description = description;
    this.dispFormat = dispFormat;
    this.units = units;
    this.euc = euc;
    this.loLim = loLim;
    this.hiLim = hiLim;
  }
  //////////////////////////////////////////////////////////////////
  // Getters Methods
  //////////////////////////////////////////////////////////////////
  public int getDeviceType() {return deviceType;}
  public int getCtrlSensType(){return ctrlSensType;}
  public String getDescription(){return description;}
  public int getDispFormat(){return dispFormat;}
  public int getUnits(){return units;}
  /**
   * The getter name is uppercase EUC, while the field it returns is euc.
   */
  public String getEUC(){return euc;}
  /**
   * The limits are returned as text such as "-9.0", not as numbers; callers parse them if they
   * need values.
   */
  public String getLoLim(){return loLim;}
  public String getHiLim(){return hiLim;}
  //////////////////////////////////////////////////////////////////
  // Override toString
  //////////////////////////////////////////////////////////////////
  public String toString()
  {
    // The fields are joined with ':' in constructor order, so the result reads like "3:1:AI- 10K
    // Thermistor:1:1:TTEM:-9.0:244.0". Null strings print as "null".
    StringBuffer sb = new StringBuffer();
    sb.append(deviceType);
    sb.append(":");
    sb.append(ctrlSensType);
    sb.append(":");
    sb.append(description);
    sb.append(":");
    sb.append(dispFormat);
    sb.append(":");
    sb.append(units);
    sb.append(":");
    sb.append(euc);
    sb.append(":");
    sb.append(loLim);
    sb.append(":");
    sb.append(hiLim);
    return sb.toString();
  }

  // Instance Level Attributes
  public int deviceType;
  /**
   * Together with deviceType, this value is the pair a lookup would match on.
   */
  public int ctrlSensType;
  public String description;
  public int dispFormat;
  public int units;
  public String euc;
  /**
   * The limits are kept as strings, so "0" and "0.0" stay distinct text.
   */
  public String loLim;
  public String hiLim;
}
