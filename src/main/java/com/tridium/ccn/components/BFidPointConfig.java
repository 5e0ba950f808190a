package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point settings: index, device type, control/sensor type and a text field eUC.
 */
public class BFidPointConfig
    extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "pointIndex"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>pointIndex</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#getPointIndex
 * @see com.tridium.ccn.components.BFidPointConfig#setPointIndex
 */
public static final Property pointIndex = newProperty(0, 0, null);

/**
 * Get the <code>pointIndex</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#pointIndex
 */
public int getPointIndex() { return getInt(pointIndex); }

/**
 * Set the <code>pointIndex</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#pointIndex
 */
public void setPointIndex(int v) { setInt(pointIndex, v, null); }

////////////////////////////////////////////////////////////////
// Property "deviceType"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>deviceType</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#getDeviceType
 * @see com.tridium.ccn.components.BFidPointConfig#setDeviceType
 */
public static final Property deviceType = newProperty(0, 0, null);

/**
 * Get the <code>deviceType</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#deviceType
 */
public int getDeviceType() { return getInt(deviceType); }

/**
 * Set the <code>deviceType</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#deviceType
 */
public void setDeviceType(int v) { setInt(deviceType, v, null); }

////////////////////////////////////////////////////////////////
// Property "ctrlSensType"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>ctrlSensType</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#getCtrlSensType
 * @see com.tridium.ccn.components.BFidPointConfig#setCtrlSensType
 */
public static final Property ctrlSensType = newProperty(0, 0, null);

/**
 * Get the <code>ctrlSensType</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#ctrlSensType
 */
public int getCtrlSensType() { return getInt(ctrlSensType); }

/**
 * Set the <code>ctrlSensType</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#ctrlSensType
 */
public void setCtrlSensType(int v) { setInt(ctrlSensType, v, null); }

////////////////////////////////////////////////////////////////
// Property "eUC"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>eUC</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#getEUC
 * @see com.tridium.ccn.components.BFidPointConfig#setEUC
 */
public static final Property eUC = newProperty(0, "", null);

/**
 * Get the <code>eUC</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#eUC
 */
public String getEUC() { return getString(eUC); }

/**
 * Set the <code>eUC</code> property.
 * @see com.tridium.ccn.components.BFidPointConfig#eUC
 */
public void setEUC(String v) { setString(eUC, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BFidPointConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Construct a BFidPointConfig.
   */
  public BFidPointConfig()
  {
    // Default config has index 0, both types 0 and an empty eUC.
    this(0,(byte)0,(byte)0,"");
  }

  /**
   * Construct a BFidPointConfig.
   */
  public BFidPointConfig( int _ptIdx, byte _devType, byte _ctrlSensType, String _euc)
  {
    setPointIndex(_ptIdx);
    setDeviceType(_devType);
    setCtrlSensType(_ctrlSensType);
    setEUC(_euc);
  }

  /**
   * Construct a copy of a BFidPointConfig.
   */
  public BFidPointConfig(BFidPointConfig entry)
  {
    // Field by field copy, so the new config can be added under another parent.
    setPointIndex(entry.getPointIndex());
    setDeviceType(entry.getDeviceType());
    setCtrlSensType(entry.getCtrlSensType());
    setEUC(entry.getEUC());
  }
}
