/*
 * Kit-level description of one slot of a component type. It has a fixed slot id and owning
 * KitComponentPoints, plus a name, slot type, config flag, data type, facets and default value
 * that set fills in. KitComponentPoints creates each instance and then calls set, and until then
 * the descriptive getters return null or false. isSolitary is not stored but asked of the owning
 * collection on each call.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

public class KitPointDefinition
    implements PointDefinition
{
    ///////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////

    public KitPointDefinition(KitComponentPoints kitComponent, int slotId)
    {
        this.kitComponent = kitComponent;
        this.slotId = slotId;
    }

    ///////////////////////////////////////////////////////////////
    // PointDefinition
    ///////////////////////////////////////////////////////////////

    @Override
    public int getSlotId()
    {
        return slotId;
    }

    @Override
    public String getSlotName()
    {
        return slotName;
    }

    @Override
    public boolean isSolitary()
    {
        // Follows the owner's current size, so it turns from true to false when another point is
        // added to the same type.
        return kitComponent.hasSolitaryPoint();
    }

    @Override
    public BAcePrimitiveTypeEnum getDataType()
    {
        return dataType;
    }

    @Override
    public BAceSlotTypeEnum getSlotType()
    {
        return slotType;
    }

    @Override
    public boolean getConfig()
    {
        return config;
    }

    @Override
    public BFacets getFacets()
    {
        return facets;
    }

    @Override
    public BValue getDefaultValue(){
        return defaultValue;
    }

    ///////////////////////////////////////////////////////////////
    // Set point defintion settings
    ///////////////////////////////////////////////////////////////

    public void set(String slotName,
                    BAceSlotTypeEnum slotType,
                    boolean config,
                    BAcePrimitiveTypeEnum dataType,
                    BFacets facets,
                    BValue defaultValue)
    {
        // Each call replaces all six values together; nothing is merged with earlier settings.
        this.slotName = slotName;
        this.slotType = slotType;
        this.config = config;
        this.dataType = dataType;
        this.facets = facets;
        this.defaultValue = defaultValue;
    }

    /**
     * Back reference used only by isSolitary.
     */
    private final KitComponentPoints kitComponent;
    private final int slotId;
    private String slotName;
    private BAcePrimitiveTypeEnum dataType;
    private BAceSlotTypeEnum slotType;
    private boolean config;
    private BFacets facets;
    private BValue defaultValue;
}
