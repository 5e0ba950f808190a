package com.tridium.orion;

/**
 * A relationship of an Orion type with another type, as the type's model records it
 * (OrionType.addRelationship).
 */
public class Relationship
{
}
