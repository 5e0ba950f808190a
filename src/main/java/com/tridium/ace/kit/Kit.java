package com.tridium.ace.kit;

/**
 * Kit is a named collection of Ace types, as an app names it or a catalog holds it.
 */
public interface Kit
{
  /**
   * Retrieves the name of this kit, for example "core.sys".
   */
  public String getName();
}
