package com.tridium.seriestransform.graph;

import javax.baja.naming.BSlotScheme;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Type;

/**
 * Container for a source slot organization to the owning node. This container is used to represent
 * the full path to a slot along with the type information and flags of the slot. An example
 * use case would be:<br> MixOperator -> inputOne
 */
public class ParameterSlot
{
  /**
   * Constructor
   *
   * @param ord the ord to the node which houses the slot
   * @param slot the slot name
   * @param type the slot type
   * @param flags the slot flags
   */
  public ParameterSlot(String ord, String slot, Type type, int flags)
  {
    slotPathOrd = ord;
    this.slot = slot;
    this.type = type;
    this.flags = flags;
  }

  /**
   * Gets the full ord to the slot in string format
   * @return the full ord to the slot sourced by this container
   */
  public String getSlotPathOrdStr()
  {
    return slotPathOrd;
  }

  /**
   * Sets the full ord to the slot sourced by this container as a string ord
   * @param ordStr the full ord to the node
   */
  public void setSlotPathOrdStr(String ordStr)
  {
    slotPathOrd = ordStr;
  }

  /**
   * Gets the full slot path to the slot represented by this container
   * @return the full slotpath to this slot
   */
  public SlotPath getSlotPath()
  {
    // strip a leading slot scheme prefix from the ord string
    String basePath = slotPathOrd;
    // Strips "slot:" from the ord, e.g. "slot:/a/b" plus "in" gives SlotPath "/a/b/in".
    if (basePath.startsWith(BSlotScheme.INSTANCE.getId()))
    {
      basePath = basePath.substring(BSlotScheme.INSTANCE.getId().length() + 1);
    }
    return new SlotPath(basePath + '/' + slot);
  }

  /**
   * Gets the slot name for this container
   * @return the slot name
   */
  public String getSlot()
  {
    return slot;
  }

  /**
   * Sets the slot name for this representation
   * @param slot the slot name
   */
  public void setSlot(String slot)
  {
    this.slot = slot;
  }

  /**
   * Gets the type representing the value of the slot
   * @return the type of the slot
   */
  public Type getType()
  {
    return type;
  }

  /**
   * Sets the type representing the value of the slot
   * @param type the type of the slot
   */
  public void setType(Type type)
  {
    this.type = type;
  }

  public int getFlags()
  {
    return flags;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality and hashCode use only the path and slot name, not the type.
    // Two equal slots with different types hash the same.
    if (obj instanceof ParameterSlot)
    {
      ParameterSlot cs = (ParameterSlot) obj;
      return cs.slot.equals(slot) && cs.slotPathOrd.equals(slotPathOrd);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    String hash = slotPathOrd + slot;
    return hash.hashCode();
  }

  /**
   * Ord to the node which represents the slot in this container
   */
  private String slotPathOrd;

  /**
   * The slot name representing the property which is referenced
   */
  private String slot;

  /**
   * The type of the slot used in this container
   */
  private Type type;

  /**
   * The flags represented by this slot
   */
  private int flags;
}
