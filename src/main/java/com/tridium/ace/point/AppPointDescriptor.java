/*
 * Describes one slot on one app component. Its identity, made up of the component and the slot id,
 * is fixed at construction. Name, types, config, facets and default are not stored here; each call
 * fetches them live through the component by slot id. The value, enum range and link-target flag
 * are mutable and are filled in while points are gathered.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

public class AppPointDescriptor extends PointDescriptor
{
  public AppPointDescriptor(AppComponentPoints appComponent, int id)
  {
    this.appComponent = appComponent;
    this.id = id;
  }

  /**
   * The component's stored full name is in escaped slot-path form. It is unescaped here for
   * display.
   */
  public String getAppComponentFullName() { return SlotPath.unescape(appComponent.getFullName()); }

  public int getAppComponentId() { return appComponent.getId(); }
   
  public int getSlotId() { return id; }
   
  public boolean isSolitary() { return appComponent.hasSolitaryPoint(); }
   
  public String getSlotName() { return appComponent.getSlotName(id); }
   
  public BAcePrimitiveTypeEnum getDataType() { return appComponent.getDataType(id); }

  public BAceSlotTypeEnum getSlotType() { return appComponent.getSlotType(id); }

  public boolean getConfig() { return appComponent.getConfig(id); }
   
  public BFacets getFacets() { return appComponent.getFacets(id); }
   
  public BValue getDefaultValue() { return appComponent.getDefaultValue(id); }
   
  public BStatusValue getValue() { return value; }
   
  public BValue getEnumRange() { return rangeVal; }
   
  public void setValue(BStatusValue value) { this.value = value; }
   
  public void setEnumRange(BValue value) { this.rangeVal = value; }
   
  public boolean isLinkTarget() { return linkTarget; }
   
  public void setLinkTarget(boolean v) { this.linkTarget = v; }
   
  private final AppComponentPoints appComponent;
  private final int id;
  private BStatusValue value;
  /**
   * Stays false unless a link targeting this slot is found during gathering.
   */
  private boolean linkTarget = false;
  private BValue rangeVal;
}
