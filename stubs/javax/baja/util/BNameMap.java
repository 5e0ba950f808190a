// Stand-in for the framework utilities (javax.baja.util.BNameMap): display names of slots, a name to
// a format; encoded as name=format pairs separated by ';'.
package javax.baja.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNameMap
  extends BSimple
{
  public static final BNameMap NULL = new BNameMap(new LinkedHashMap<>());
  public static final BNameMap DEFAULT = NULL;

  private BNameMap(Map<String, BFormat> map) { this.map = map; }

  /** The format of the name, or null. */
  public static BNameMap make(java.util.Map<String, BFormat> names) { return new BNameMap(new LinkedHashMap<>(names)); }

  /** The map with the name set to the display name (removed when it is null). */
  public static BNameMap make(BNameMap map, String name, String display) { return make(map, name, display == null ? null : BFormat.make(display)); }

  public static BNameMap make(BNameMap map, String name, BFormat display)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>(map.map);
    if (display == null) m.remove(name); else m.put(name, display);
    return new BNameMap(m);
  }

  /** The names of both maps; where both have a name, the second's format. */
  public static BNameMap make(BNameMap a, BNameMap b)
  {
    LinkedHashMap<String, BFormat> m = new LinkedHashMap<>(a.map);
    m.putAll(b.map);
    return new BNameMap(m);
  }

  /** The map without the name. */
  public static BNameMap remove(BNameMap map, String name) { return make(map, name, (BFormat)null); }

  /** The names the map holds. */
  public String[] list() { return map.keySet().toArray(new String[0]); }

  public BFormat get(String name) { return map.get(name); }

  public String encodeToString()
  {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, BFormat> e : map.entrySet())
      b.append(b.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue().getFormat());
    return b.toString();
  }

  public BObject decodeFromString(String s)
  {
    Map<String, BFormat> m = new LinkedHashMap<>();
    for (String kv : s.split(";"))
    {
      int i = kv.indexOf('=');
      if (i > 0) m.put(kv.substring(0, i), BFormat.make(kv.substring(i + 1)));
    }
    return new BNameMap(m);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameMap.class);

  private final Map<String, BFormat> map;
}
