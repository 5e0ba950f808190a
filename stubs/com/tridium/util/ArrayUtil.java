// Stand-in for the framework's array helpers (com.tridium.util.ArrayUtil).
package com.tridium.util;

import java.lang.reflect.Array;

public final class ArrayUtil
{
  private ArrayUtil() {}

  /** The elements' strings with the separator between them. */
  public static String join(Object[] array, String separator)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < array.length; i++) { if (i > 0) s.append(separator); s.append(array[i]); }
    return s.toString();
  }

  /** A new array of the first array's component type holding both arrays' elements in order. */
  public static Object[] add(Object[] array, Object[] more)
  {
    Object[] r = (Object[])Array.newInstance(array.getClass().getComponentType(), array.length + more.length);
    System.arraycopy(array, 0, r, 0, array.length);
    System.arraycopy(more, 0, r, array.length, more.length);
    return r;
  }

  /** A copy of the array with the item at the index moved to the front. */
  public static Object[] toTop(Object[] array, int index)
  {
    Object[] r = array.clone();
    System.arraycopy(array, 0, r, 1, index);
    r[0] = array[index];
    return r;
  }

  /** A new array of the array's component type: its elements, then the one given. */
  public static Object[] addOne(Object[] array, Object item)
  {
    Object[] r = (Object[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    System.arraycopy(array, 0, r, 0, array.length);
    r[array.length] = item;
    return r;
  }

  /** A copy of the array without the first element that is the given object (by identity). */
  public static Object[] removeOne(Object[] array, Object item)
  {
    for (int i = 0; i < array.length; ++i)
    {
      if (array[i] != item) continue;
      Object[] r = (Object[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);
      System.arraycopy(array, 0, r, 0, i);
      System.arraycopy(array, i + 1, r, i, array.length - i - 1);
      return r;
    }
    return array;
  }

  /** The items of the collection in an array the generator makes. */
  public static <T> T[] arrayFromCollection(java.util.Collection<? extends T> items, java.util.function.IntFunction<T[]> generator)
  {
    return items.toArray(generator.apply(items.size()));
  }
}
