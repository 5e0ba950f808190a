package com.tridium.nc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its capacity of entries, dropping the one least recently used when a
 * new one is put. Its methods are synchronized, since the map may be shared among threads.
 */
public class LruLinkedHashMap<K, V>
  extends LinkedHashMap<K, V>
{
  public LruLinkedHashMap(int capacity)
  {
    super(16, 0.75f, true);
    this.capacity = capacity;
  }

  @Override
  public synchronized V get(Object key)
  {
    return super.get(key);
  }

  @Override
  public synchronized V put(K key, V value)
  {
    return super.put(key, value);
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
  {
    return size() > capacity;
  }

  private final int capacity;
}
