// Stand-in for the framework's object helpers (com.tridium.util.ObjectUtil): unique slot names.
package com.tridium.util;

public final class ObjectUtil
{
  private ObjectUtil() {}

  /** Something that holds names. */
  public interface NameContainer
  {
    boolean contains(String name);
  }

  /** Same as generateUniqueSlotName. */
  public static String generateUniqueName(String base, NameContainer c) { return generateUniqueSlotName(base, c); }

  /** The base, or the base with the lowest number appended, that the container does not hold. */
  public static String generateUniqueSlotName(String base, NameContainer c)
  {
    if (!c.contains(base)) return base;
    for (int i = 1; ; ++i)
      if (!c.contains(base + i)) return base + i;
  }
}
