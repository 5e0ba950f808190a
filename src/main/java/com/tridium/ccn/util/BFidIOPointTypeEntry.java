/*
 * Holds one IO point type record as eight component properties, each read and written through its
 * property slot by a getter and setter. The constructor sets all eight in argument order, so an
 * entry is fully populated as soon as it is built.
 */
package com.tridium.ccn.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Describes one IO point type: device type, control/sensor type,
 * display format, units and limits.
 */
public class BFidIOPointTypeEntry extends BComponent
{
  /**
   * The int properties default to 0 until set, and each setter passes a null context.
   */
  public static final Property devicetype = newProperty(0, 0,null);
  public int getDevicetype() { return getInt(devicetype); }
  public void setDevicetype(int v) { setInt(devicetype, v,null); }

  public static final Property ctrlSensType = newProperty(0, 0,null);
  public int getCtrlSensType() { return getInt(ctrlSensType); }
  public void setCtrlSensType(int v) { setInt(ctrlSensType, v,null); }

  public static final Property description = newProperty(0, "",null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v,null); }

  public static final Property dispFormat = newProperty(0, 0,null);
  public int getDispFormat() { return getInt(dispFormat); }
  public void setDispFormat(int v) { setInt(dispFormat, v,null); }

  public static final Property units = newProperty(0, 0,null);
  public int getUnits() { return getInt(units); }
  public void setUnits(int v) { setInt(units, v,null); }

  /**
   * The engineering-unit text and both limits are kept as strings exactly as given, so nothing
   * here checks that the low limit is below the high limit.
   */
  public static final Property eUC = newProperty(0, "",null);
  public String getEUC() { return getString(eUC); }
  public void setEUC(String v) { setString(eUC, v,null); }

  public static final Property lowLim = newProperty(0, "",null);
  public String getLowLim() { return getString(lowLim); }
  public void setLowLim(String v) { setString(lowLim, v,null); }

  public static final Property hiLim = newProperty(0, "",null);
  public String getHiLim() { return getString(hiLim); }
  public void setHiLim(String v) { setString(hiLim, v,null); }

  /**
   * Inside this constructor the parameter named units hides the static units Property, so setUnits
   * receives the int argument rather than the slot.
   */
  public BFidIOPointTypeEntry(int devType, int ctrlType, String desc, int format, int units, String euc, String lowLim, String hiLim)
  {
    setDevicetype(devType);
    setCtrlSensType(ctrlType);
    setDescription(desc);
    setDispFormat(format);
    setUnits(units);
    setEUC(euc);
    setLowLim(lowLim);
    setHiLim(hiLim);
  }

  public static final Type TYPE = Sys.loadType(BFidIOPointTypeEntry.class);
    public Type getType() { return TYPE; }
}
