package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

/**
 * PointDefinition describes a single data point in an ACE kit component.
 *
 */
public interface PointDefinition
{
    /**
     * A kit type's slot as seen by clients.
     */
    String getSlotName();
    int getSlotId();
    /**
     * True when it is the only point of its kit type.
     */
    boolean isSolitary();
    BAcePrimitiveTypeEnum getDataType();
    BAceSlotTypeEnum getSlotType();
    boolean getConfig();
    BFacets getFacets();
    BValue getDefaultValue();
}
