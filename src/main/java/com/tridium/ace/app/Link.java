package com.tridium.ace.app;

/**
 * Link is an interface to an ACE component link which holds targetMod:targetSlot <<>o sourceMod:sourceSlot information.
 */
public interface Link
{
  /**
   * Retrieves the sourceMod for this Link
   */
  public int getFromComponentId();

  /**
   * Retrieves the targetMod for this Link
   */
  public int getToComponentId();

  /**
   * Retrieves the sourceSlot for this Link.
   */
  public String getFromSlotName();

  /**
   * Retrieves the targetSlot for this Link.
   */
  public String getToSlotName();
}
