// Stand-in for the framework's utilities (javax.baja.nre.util): a map keyed by int.
package javax.baja.nre.util;

import java.util.HashMap;

public class IntHashMap
{
  public Object get(int key) { return map.get(key); }

  public Object put(int key, Object value) { return map.put(key, value); }

  private final HashMap<Integer, Object> map = new HashMap<>();
}
