/*
 * Base for point gatherers that turns a kit-qualified type name such as "kit::Component" into kit
 * points reported to a ComponentCollector. Subclasses walk an app's components and call
 * gatherKitComponentPoints for each type name the collector lacks. The lookup goes from kit to
 * type to each slot, and it stops without error wherever a name is not found. The catalog given to
 * the constructor is the shared state used for every lookup.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.AceSystemFacets;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogKit;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;

public abstract class BasePointGatherer
    implements PointGatherer
{
    ///////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////

    BasePointGatherer(Catalog catalog)
    {
        this.catalog = catalog;
    }

    ///////////////////////////////////////////////////////////////
    // Functionality
    ///////////////////////////////////////////////////////////////

    protected void gatherKitComponentPoints(ComponentCollector collector, String typeName)
    {
        // For example, "hvac::Fan" has the delimiter at index 4 and length 9, which gives kit
        // "hvac" and component "Fan". A missing delimiter (-1) or an empty kit name ("::Fan",
        // index 0) returns without reporting. So does an empty component name ("hvac::", index 4
        // with length 6).
        int delimNdx = typeName.indexOf("::");
        if (delimNdx <= 0 || delimNdx >= typeName.length()-2)
            return;

        String kitName = typeName.substring(0, delimNdx);
        String componentName = typeName.substring(delimNdx+2);

        // An unknown kit or component type yields no points and no error.
        CatalogKit kit = catalog.get(kitName);
        if (kit != null)
            gatherComponentPoints(collector, kit, typeName, componentName);
    }

    private void gatherComponentPoints(ComponentCollector collector, CatalogKit kit, String typeName, String componentName)
    {
        AceType component = kit.type(componentName);
        if (component != null)
            gatherThisComponentPoints(collector, component, typeName);
    }

    private void gatherThisComponentPoints(ComponentCollector collector, AceType component, String typeName)
    {
        for (AceSlot slot : component.getSlots())
        {
            boolean config = slot.isConfiguration();
            BAceSlotTypeEnum slotType = getSlotTypeFromFacets(slot.getFacets());
            BAcePrimitiveTypeEnum dataType = slot.getPrimType();
            // Slots with id 0 or 1, and slots of primitive type s64 or byteArray, are never
            // reported.
            if (slot.getSlotId() == 0 || slot.getSlotId() == 1 || 
                dataType == BAcePrimitiveTypeEnum.s64 || dataType == BAcePrimitiveTypeEnum.byteArray)
            {
                continue;
            }

            String slotName = slot.getName();
            // The id passed to the collector is the type's index of the slot by name, not the
            // getSlotId value tested above.
            int slotId = component.getSlotIndex(slotName);
            BValue defaultValue = slot.getDefaultValue();
            collector.foundKitPoint(typeName,
                                    slotId,
                                    slotName,
                                    dataType,
                                    slotType,
                                    config,
                                    slot.getFacets().toFacets(),
                                    defaultValue);
        }
    }

    private static BAceSlotTypeEnum getSlotTypeFromFacets(AceSystemFacets slotFacets)
    {
        // Facets are tested in the order action, input, config, output, and the first one set to
        // true decides. A true config facet is also reported as input, and no true facet gives
        // unknown.
        BBoolean actionValue = (BBoolean)slotFacets.getValue("action");
        if (actionValue != null && actionValue == BBoolean.TRUE)
            return BAceSlotTypeEnum.action;

        BBoolean inputValue = (BBoolean)slotFacets.getValue("input");
        if (inputValue != null && inputValue == BBoolean.TRUE)
            return BAceSlotTypeEnum.input;

        BBoolean configValue = (BBoolean)slotFacets.getValue("config");
        if (configValue != null && configValue == BBoolean.TRUE)
            return BAceSlotTypeEnum.input;

        BBoolean outputValue = (BBoolean)slotFacets.getValue("output");
        if (outputValue != null && outputValue == BBoolean.TRUE)
            return BAceSlotTypeEnum.output;

        return BAceSlotTypeEnum.unknown;
    }

    ///////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////

    protected final Catalog catalog;
}
