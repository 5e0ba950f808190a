/*
 * Describes one slot of an AceType: its id, name, primitive type, default value, facets, length,
 * and whether it is an action or a configuration slot. AceType splits its slot list into
 * properties and actions using isAction.
 */
package com.tridium.ace.kit;

import com.tridium.ace.enums.AceSystemFacets;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BValue;

public interface AceSlot
{
  /**
   * Return slot id.
   */
  public int getSlotId();

  /**
   * Get the name of this property.
   */
  public String getName();

  public BAcePrimitiveTypeEnum getPrimType();

  public BValue getDefaultValue();

  public AceSystemFacets getFacets();

  public Map<BAceSlotTypeEnum, BIDataValue> getFacetsMap();

  public int getLen();

  public boolean isAction();

  public boolean isConfiguration();

}
