// Stand-in for the framework's utilities (javax.baja.nre.util): a map keyed by int.
package javax.baja.nre.util;

import java.util.HashMap;

public class IntHashMap
{
  public IntHashMap() {}

  public IntHashMap(int initialCapacity) {}

  public Object get(int key) { return map.get(key); }

  public Object put(int key, Object value) { return map.put(key, value); }

  public Object remove(int key) { return map.remove(key); }
  public void clear() { map.clear(); }
  public int size() { return map.size(); }
  /** The values, in key order, into the array (a new one when it is too small). */
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] a) { return new java.util.TreeMap<>(map).values().toArray(a); }

  /** Steps through the entries: next() moves on, key() and value() read the current one. */
  public Iterator iterator() { return new Iterator(); }

  public final class Iterator
  {
    public boolean hasNext() { return it.hasNext(); }
    public Object next() { cur = it.next(); return cur.getValue(); }
    public int key() { return cur.getKey(); }
    public Object value() { return cur.getValue(); }

    private final java.util.Iterator<java.util.Map.Entry<Integer, Object>> it = map.entrySet().iterator();
    private java.util.Map.Entry<Integer, Object> cur;
  }

  private final HashMap<Integer, Object> map = new HashMap<>();
}
