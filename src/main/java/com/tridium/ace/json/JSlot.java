/*
 * Holds one slot read from JSON: its name, position id, primitive type, byte length, default value
 * and system facets. These are exposed as public fields with matching getters and setters.
 * isAction and isConfiguration read boolean flags from the facets, and toString renders every
 * field and facet.
 */
package com.tridium.ace.json;

import com.tridium.ace.enums.AceSystemFacets;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.kit.AceSlot;

import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;

/**
 * Class that defines slots loaded from JSON
 *
 */
public class JSlot implements AceSlot
{

  public int getSlotId()
  {
    return id;
  }

  public int id;

  public void setSlotId(int id){
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public String name = "";

  public void setName(String name){
    this.name = name;
  }

  public AceSystemFacets getFacets()
  {
    return slotFacets;
  }

  /**
   * Starts as AceSystemFacets.DEFAULT until a facets object is assigned.
   */
  public AceSystemFacets slotFacets = AceSystemFacets.DEFAULT;

  public Map<BAceSlotTypeEnum, BIDataValue> getFacetsMap(){
    return slotFacets.facets;
  }

  public BAcePrimitiveTypeEnum getPrimType()
  {
    return primType;
  }

  public BAcePrimitiveTypeEnum primType;

  public void setPrimType(BAcePrimitiveTypeEnum primType){
    this.primType = primType;
  }

  public boolean isAction()
  {
    // False when the "action" entry is absent or null; otherwise the value must be a BBoolean for
    // the cast to succeed.
    if(!slotFacets.hasEntry("action")) return false;
    BBoolean actionValue = (BBoolean) slotFacets.getValue("action");
    if(actionValue == null) return false;
    return actionValue.getBoolean();
  }

  public boolean isConfiguration()
  {
    // Same rule as isAction, applied to the "config" entry.
    if(!slotFacets.hasEntry("config")) return false;
    BBoolean actionValue = (BBoolean) slotFacets.getValue("config");
    if(actionValue == null) return false;
    return actionValue.getBoolean();
  }

  public BValue getDefaultValue()
  {
    return defaultValue;
  }

  /**
   * Tells a slot without a default apart from one whose default value is null.
   */
  public Boolean hasDefault = false;
  public BValue defaultValue;
  public void setDefaultValue(BValue defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public int getLen()
  {
    return len;
  }

  /**
   * Stays 0 when no length was given.
   */
  public int len = 0;
  public void setLen(int len){
    this.len = len;
  }

  @Override
  public String toString(){
    StringBuilder buf = new StringBuilder();
    buf.append(String.format("JSlot: %s%n", this.getName()));
    buf.append(String.format("  primType: %s%n", this.getPrimType()));
    buf.append(String.format("  slotId: %d%n", this.getSlotId()));
    buf.append(String.format("  len: %d%n", this.getLen()));
    // Adds one line per facet, giving the facet's tag and then its value.
    this.getFacets().facets.forEach((key, value) -> {
      buf.append(String.format("  %s %s%n", key.getTag(), value.toString()));
    });
    return buf.toString();
  }
}
