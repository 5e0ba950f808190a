package com.tridium.ace.app;

import java.util.Collection;
import java.util.Map;

/**
 * Component is an interface for Ace Components
 */
public interface Component
{
    /**
     * Retrieves the kit name for this Component
     */
    public String getKitName();

    /**
     * Retrieves the type name for this Component
     */
    public String getTypeName();

    /**
     * Retrieves the name for this component
     */
    public String getName();

    /**
     * Retrieves the Id for this component
     */
    public int getId();

    /**
     * Retrieves the Config Values for this component.
     */
    public Map<String, ConfigValue> getConfigValues();

    /**
     * Retrieves the children of this component.
     */
    public Collection<Component> getChildren();
}
