package com.tridium.nv.cache;

import com.tridium.nv.BSlotInfo;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Niagara Virtual Archive (NVA) Entry is a helper class
 * used by the Cache and Encoder/Decoder classes of the Niagara
 * Virtual Service.
 * 
 */
public final class BNvaEntry extends BStruct
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  @Override
public Type getType() { return TYPE; }
  /**
   * Registers this struct type so encoded entries decode back as BNvaEntry.
   */
  public static final Type TYPE = Sys.loadType(BNvaEntry.class);
  

  //////////////////////////////////////////////////////////////////
  // Property "stationName"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code stationName} property.
   * @see #getStationName
   * @see #setStationName
   */
  public static final Property stationName = newProperty(0, "", null);
  
  /**
   * Get the {@code stationName} property.
   * @see #stationName
   */
  public String getStationName() { return getString(stationName); }
  
  /**
   * Set the {@code stationName} property.
   * @see #stationName
   */
  public void setStationName(String v) { setString(stationName, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "virtualOrd"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code virtualOrd} property.
   * @see #getVirtualOrd
   * @see #setVirtualOrd
   */
  public static final Property virtualOrd = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the {@code virtualOrd} property.
   * @see #virtualOrd
   */
  public BOrd getVirtualOrd() { return (BOrd)get(virtualOrd); }
  
  /**
   * Set the {@code virtualOrd} property.
   * @see #virtualOrd
   */
  public void setVirtualOrd(BOrd v) { set(virtualOrd, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "slotInfo"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code slotInfo} property.
   * @see #getSlotInfo
   * @see #setSlotInfo
   */
  public static final Property slotInfo = newProperty(0, new BSlotInfo(), null);
  
  /**
   * Get the {@code slotInfo} property.
   * @see #slotInfo
   */
  public BSlotInfo getSlotInfo() { return (BSlotInfo)get(slotInfo); }
  
  /**
   * Set the {@code slotInfo} property.
   * @see #slotInfo
   */
  public void setSlotInfo(BSlotInfo v) { set(slotInfo, v, null); }
 
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////
  
  public static BNvaEntry make(String stationName, BOrd virtual, BSlotInfo info)
  {
    // Station name and ord are stored as given; only the slot info is copied.
    BNvaEntry entry = new BNvaEntry();
    entry.setStationName(stationName);
    entry.setVirtualOrd(virtual);
    // Stores a deep copy so later changes to the caller's slot info do not alter the entry, and
    // the entry does not take over a value parented elsewhere. A null info throws here.
    entry.setSlotInfo((BSlotInfo)info.newCopy(true));

    return entry;
  }
}
