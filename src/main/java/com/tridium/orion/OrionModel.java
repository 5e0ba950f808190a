package com.tridium.orion;

/**
 * A group of related Orion types.
 */
public interface OrionModel
{
  OrionType[] getTypes();

  /** The type of the id, or null when the model has none. */
  OrionType getType(BOrionTypeId id);
}
