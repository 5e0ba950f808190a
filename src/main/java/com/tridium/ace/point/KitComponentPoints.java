/*
 * Holds the point definitions of one kit component type as a map from slot id to definition, in
 * ascending slot id order. setPoint fills it by creating a KitPointDefinition for a new id or
 * updating the existing one. Callers look definitions up by id through the map or by name through
 * getPoint.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

/**
 * Descriptions of all the points in a kit component, keyed by slot id.
 *
 */
public class KitComponentPoints
    extends TreeMap<Integer, PointDefinition>
{
    ///////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////

    public KitComponentPoints(String typeName)
    {
        this.typeName = typeName;
    }

    ///////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////

    public String getTypeName()
    {
        return typeName;
    }

    public boolean hasSolitaryPoint()
    {
        // True only for exactly one point. Definitions ask this through isSolitary, so the answer
        // changes as points are added.
        return size() == 1;
    }

    ///////////////////////////////////////////////////////////////
    // Set point settings
    ///////////////////////////////////////////////////////////////

    public void setPoint(int slotId,
                         String slotName,
                         BAceSlotTypeEnum slotType,
                         boolean config,
                         BAcePrimitiveTypeEnum dataType,
                         BFacets facets,
                         BValue defaultValue)
    {
        getPoint(slotId).set(slotName, slotType, config, dataType, facets, defaultValue);
    }

    ///////////////////////////////////////////////////////////////
    // Point lookup
    ///////////////////////////////////////////////////////////////

    public KitPointDefinition getPoint(String slotName)
    {
        // Linear scan in slot id order that returns the first definition whose name matches, or
        // null if none matches.
        for (Map.Entry<Integer, PointDefinition> e : entrySet())
        {
            KitPointDefinition kd = (KitPointDefinition) e.getValue();
            if (kd.getSlotName().equals(slotName))
            {
                return kd;
            }
        }

        return null;
    }

    private KitPointDefinition getPoint(int slotId)
    {
        // Creates and stores a definition for an unseen id, so setPoint needs no prior entry, and
        // every value stored here is a KitPointDefinition.
        KitPointDefinition point = (KitPointDefinition) get(slotId);
        if (point == null)
        {
            point = new KitPointDefinition(this, slotId);
            put(slotId, point);
        }
        return point;
    }

    private final String typeName;
}
