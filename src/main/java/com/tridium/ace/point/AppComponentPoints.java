/*
 * Holds the points of one app component, mapping slot id to point descriptor. It knows only its
 * id, dotted name and type name. All slot metadata (names, data types, slot types, config flags,
 * facets, defaults, solitary status) is looked up in the owning device descriptions using the type
 * name, so the type name must be set before any of those lookups. A descriptor is created the
 * first time a slot is touched by a setter.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import java.util.HashMap;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

public class AppComponentPoints extends HashMap<Integer, PointDescriptor>
{
  public AppComponentPoints(DevicePointDescriptions device, int id)
  {
    this.device = device;
    this.id = id;
  }

  public int getId() { return id; }

  public String getFullName() { return fullName; }
   
  public String getTypeName() {  return typeName; }

  public boolean hasSolitaryPoint()
  {
    return device.hasSolitaryPoint(typeName);
  }

  public String getSlotName(int slotId)
  {
    return device.getSlotName(typeName, slotId);
  }
   
  public BAcePrimitiveTypeEnum getDataType(int slotId)
  {
    return device.getDataType(typeName, slotId);
  }

  public BAceSlotTypeEnum getSlotType(int slotId)
  {
    return device.getSlotType(typeName, slotId);
  }

  public boolean getConfig(int slotId)
  {
    return device.getConfig(typeName, slotId);
  }
   
  public BFacets getFacets(int slotId)
  {
    return device.getFacets(typeName, slotId);
  }

  public BValue getDefaultValue(int slotId)
  {
    return device.getDefaultValue(typeName, slotId);
  }
   
  public void setFullName(String fullName)
  { 
    this.fullName = fullName; 
  }
   
  public void setTypeName(String typeName)
  { 
    this.typeName = typeName; 
  }
  
  public void setPointEnumRange(int slotId, BValue value)
  {
    getPoint(slotId).setEnumRange(value);
  }

  public void setLinkTarget(String slotName)
  {
    // If the device descriptions give a negative id, the slot name is unknown for this type. The
    // link is then ignored and no descriptor is created.
    int slotId = device.getSlotId(typeName, slotName);
    if (slotId < 0)
      return;
       
    getPoint(slotId).setLinkTarget(true);
  }
   
  public void setPointValue(int slotId, BStatusValue value)
  {
    getPoint(slotId).setValue(value);
  }
   
  /**
   * Creates a descriptor on first use, so any setter can be called in any order. The cast assumes
   * every stored value is an AppPointDescriptor.
   */
  private AppPointDescriptor getPoint(int slotId)
  {
    AppPointDescriptor point = (AppPointDescriptor)get(Integer.valueOf(slotId));
    if (point == null)
    {
      point = new AppPointDescriptor(this, slotId);
      put(Integer.valueOf(slotId), point);
    }
    return point;
  }

  private final DevicePointDescriptions device;
  private final int id; 
  private String fullName;
  private String typeName; 
}
