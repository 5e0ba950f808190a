package com.tridium.ace.point;

/**
 * Reports every app component and the kit points of its type to a collector.
 */
public interface PointGatherer
{
    /** Gather the points of all the components
     * in the application, including its kit definitions. */
    void gatherAllAppComponents(ComponentCollector collector) throws Exception;
}
