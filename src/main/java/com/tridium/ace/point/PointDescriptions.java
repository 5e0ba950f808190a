package com.tridium.ace.point;

import java.util.AbstractCollection;

/**
 * Data point descriptions for a collection of components.
 *
 */
public abstract class PointDescriptions
    extends AbstractCollection<PointDescriptor>
{
}
