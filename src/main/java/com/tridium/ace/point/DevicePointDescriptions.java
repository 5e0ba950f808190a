/*
 * Collects what a PointGatherer reports into two maps: app components by id and kit point
 * definitions by type name. It then serves the result as a collection of point descriptors.
 * Iteration pairs each app component, in ascending id order, with every kit point of its type,
 * giving one descriptor per component-and-slot pair. The getters that take a type name and slot
 * return -1, null or false for an unknown type or slot.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

/**
 * A collection of descriptors for the data points in
 * an entire ACE device.
 *
 */
public class DevicePointDescriptions
        extends PointDescriptions
        implements ComponentCollector
{
    ///////////////////////////////////////////////////////////////
    // PointIterator
    ///////////////////////////////////////////////////////////////

    private class PointIterator
            implements Iterator<PointDescriptor>
    {
        PointIterator(Iterator<AppComponentPoints> appComponentIterator)
        {
            this.appComponentIterator = appComponentIterator;
        }

        @Override
        public boolean hasNext()
        {
            // Load next component that contains any of the required points
            while ((kitPointIterator == null || !kitPointIterator.hasNext()) &&
                    appComponentIterator.hasNext())
            {
                currentAppComponent = appComponentIterator.next();
                // getKitComponent creates an empty entry for a type that was never reported, so
                // components of that type are passed over.
                kitPointIterator =
                        getKitComponent(currentAppComponent.getTypeName()).values().iterator();
            }

            // If there aren't any components with any of the required points, return false
            if (kitPointIterator == null || !kitPointIterator.hasNext())
            {
                return false;
            }

            return true;
        }

        @Override
        public PointDescriptor next()
        {
            // Calling hasNext first moves on to the next component once the current component's
            // kit points are used up.
            hasNext();
            if (kitPointIterator != null && kitPointIterator.hasNext())
            {
                // The cast holds because kit entries are only filled by
                // KitComponentPoints.setPoint, which stores KitPointDefinition objects.
                KitPointDefinition pointDef = (KitPointDefinition) kitPointIterator.next();

                // The point definition in the kit component may not correspond
                // to an actual point in the app component
                int slotId = pointDef.getSlotId();
                // A descriptor the app component already holds for this slot is returned as is.
                // Otherwise a new AppPointDescriptor is built on each call.
                if (currentAppComponent.containsKey(slotId))
                {
                    return currentAppComponent.get(slotId);
                }

                // Otherwise, create a descriptor from the app component and slot id
                return new AppPointDescriptor(currentAppComponent, slotId);
            }
            throw new NoSuchElementException();
        }

        private final Iterator<AppComponentPoints> appComponentIterator;
        private AppComponentPoints currentAppComponent;
        private Iterator<PointDefinition> kitPointIterator;
    }

    @Override
    public Iterator<PointDescriptor> iterator()
    {
        return new PointIterator(appComponents.values().iterator());
    }

    @Override
    public int size()
    {
        // Counts the same pairs the iterator yields: two app components of a type with three kit
        // points give 6. Like the iterator, it adds empty kit entries for unknown types.
        int s = 0;
        for (AppComponentPoints appComponent : appComponents.values())
        {
            String typeName = appComponent.getTypeName();
            s += getKitComponent(typeName).size();
        }
        return s;
    }

    @Override
    public boolean hasKitComponent(String typeName)
    {
        // Only tells whether an entry exists, and that entry may be empty once iteration or size
        // has created it.
        return kitComponents.containsKey(typeName);
    }

    @Override
    public void foundKitPoint(String typeName, int slotId, String slotName, BAcePrimitiveTypeEnum dataType,
                              BAceSlotTypeEnum slotType, boolean config, BFacets facets, BValue defaultValue)
    {
        // Creates the type's entry on first use. A repeated slot id overwrites the earlier
        // definition.
        getKitComponent(typeName).setPoint(slotId, slotName, slotType, config, dataType, facets, defaultValue);
    }

    @Override
    public void foundAppComponentId(int id)
    {
        // Called only to create the app component entry when the id is new.
        getAppComponent(id);
    }

    @Override
    public void foundAppComponentTypeName(int id, String typeName)
    {
        getAppComponent(id).setTypeName(typeName);
    }

    @Override
    public void foundAppComponentFullName(int id, String fullName)
    {
        getAppComponent(id).setFullName(fullName);
    }

    @Override
    public void foundAppComponentSlotEnumRange(int id, int slotId, BValue value)
    {
        getAppComponent(id).setPointEnumRange(slotId, value);
    }

    ///////////////////////////////////////////////////////////////
    // Getters for all the values that are independent of
    // specific point values
    ///////////////////////////////////////////////////////////////

    public int getSlotId(String typeName, String slotName)
    {
        // Finds the slot by name with a linear scan over the type's points. -1 means the type or
        // the name is unknown.
        KitComponentPoints k = kitComponents.get(typeName);
        if (k == null) return -1;

        KitPointDefinition def = k.getPoint(slotName);
        if (def == null) return -1;

        return def.getSlotId();
    }

    public String getSlotName(String typeName, int slotId)
    {
        PointDefinition p = getPointDefinition(typeName, slotId);
        return p == null ? null : p.getSlotName();
    }

    public BAcePrimitiveTypeEnum getDataType(String typeName, int slotId)
    {
        PointDefinition p = getPointDefinition(typeName, slotId);
        return p == null ? null : p.getDataType();
    }

    public BAceSlotTypeEnum getSlotType(String typeName, int slotId)
    {
        PointDefinition p = getPointDefinition(typeName, slotId);
        return p == null ? null : p.getSlotType();
    }

    public boolean getConfig(String typeName, int slotId)
    {
        PointDefinition p = getPointDefinition(typeName, slotId);
        return  p != null && p.getConfig();
    }

    public BFacets getFacets(String typeName, int slotId)
    {
        PointDefinition p = getPointDefinition(typeName, slotId);
        return  p == null ? null : p.getFacets();
    }

    public BValue getDefaultValue(String typeName, int slotId)
    {
        PointDefinition p = getPointDefinition(typeName, slotId);
        return  p == null ? null : p.getDefaultValue();
    }

    private PointDefinition getPointDefinition(String typeName, int slotId)
    {
        KitComponentPoints k = kitComponents.get(typeName);
        if (k == null) return null;

        PointDefinition p = k.get(slotId);
        if (p == null) return null;

        return p;
    }

    public boolean hasSolitaryPoint(String typeName)
    {
        KitComponentPoints k = kitComponents.get(typeName);
        return  k != null && k.hasSolitaryPoint();
    }

    public AppComponentPoints getAppComponent(int id)
    {
        // Creates and keeps an entry on first request, so looking up an unknown id adds it to the
        // collection.
        return appComponents.computeIfAbsent(id, k -> new AppComponentPoints(this, id));
    }

    private KitComponentPoints getKitComponent(String typeName)
    {
        return kitComponents.computeIfAbsent(typeName, k -> new KitComponentPoints(typeName));
    }

    /**
     * TreeMap keeps app components in ascending id order for iteration.
     */
    private final Map<Integer, AppComponentPoints> appComponents = new TreeMap<>();
    private final Map<String, KitComponentPoints> kitComponents = new HashMap<>();
}
