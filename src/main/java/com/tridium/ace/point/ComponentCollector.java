/*
 * Receives what a PointGatherer finds: app component ids, type names and full names, and kit slot
 * points per type name. hasKitComponent lets a gatherer skip kit types that were already reported.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

public interface ComponentCollector
{
    boolean hasKitComponent(String typeName);
    void foundKitPoint(String typeName,
                       int slotId,
                       String slotName,
                       BAcePrimitiveTypeEnum dataType,
                       BAceSlotTypeEnum slotType,
                       boolean config,
                       BFacets facets,
                       BValue defaultValue);

    void foundAppComponentId(int id);
    void foundAppComponentFullName(int id, String fullName);
    void foundAppComponentTypeName(int id, String typeName);

    void foundAppComponentSlotEnumRange(int id, int slotId, BValue value);
}
