// Stand-in for the framework's utilities (com.tridium.util): compares the entries of two collections
// (or the keys and values of two maps).
package com.tridium.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MapUtil
{
  private MapUtil() {}

  public static <T> Comparison<T> compare(Collection<T> a, Collection<T> b) { return new Comparison<>(new HashSet<>(a), new HashSet<>(b)); }

  public static <K, V> Comparison<Map.Entry<K, V>> compare(Map<K, V> a, Map<K, V> b) { return new Comparison<>(new HashSet<>(a.entrySet()), new HashSet<>(b.entrySet())); }

  /** What two collections have in common and apart. */
  public static final class Comparison<T>
  {
    Comparison(Set<T> a, Set<T> b)
    {
      onlyInFirst = new HashSet<>(a); onlyInFirst.removeAll(b);
      onlyInSecond = new HashSet<>(b); onlyInSecond.removeAll(a);
    }

    public boolean matchesExactly() { return onlyInFirst.isEmpty() && onlyInSecond.isEmpty(); }
    public Set<T> getOnlyInFirst() { return onlyInFirst; }
    public Set<T> getOnlyInSecond() { return onlyInSecond; }

    private final Set<T> onlyInFirst, onlyInSecond;
  }
}
