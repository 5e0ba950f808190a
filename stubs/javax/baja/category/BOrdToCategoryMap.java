// Stand-in for the framework's categories (javax.baja.category.BOrdToCategoryMap): the category masks
// the category service gives to objects that are not components (such as histories), by ord; an
// immutable value, a change gives a new map.
package javax.baja.category;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdToCategoryMap extends BSimple
{
  public static final BOrdToCategoryMap NULL = new BOrdToCategoryMap(new LinkedHashMap<>());
  public static final BOrdToCategoryMap DEFAULT = NULL;

  private BOrdToCategoryMap(Map<String, BCategoryMask> map)
  {
    this.map = map;
    this.ords = map.keySet().toArray(new String[0]);
    this.masks = map.values().toArray(new BCategoryMask[0]);
  }

  /** The map of the ords to their masks (the arrays are parallel). */
  public static BOrdToCategoryMap make(BOrd[] ords, BCategoryMask[] masks)
  {
    Map<String, BCategoryMask> m = new LinkedHashMap<>();
    for (int i = 0; i < ords.length; i++) if (masks[i] != null && !masks[i].isNull()) m.put(ords[i].toString(), masks[i]);
    return new BOrdToCategoryMap(m);
  }

  /** The count of mapped ords. */
  public int size() { return map.size(); }
  /** The ord of the entry of the index. */
  public BOrd getOrd(int index) { return BOrd.make(ords[index]); }
  /** The mask of the entry of the index. */
  public BCategoryMask getCategoryMask(int index) { return masks[index]; }

  /** The mask of the ord (NULL when not mapped). */
  public BCategoryMask getCategoryMask(BOrd ord)
  {
    BCategoryMask m = map.get(ord.toString());
    return m == null ? BCategoryMask.NULL : m;
  }

  /** The mask that applies to the ord: its own, else the nearest mapped ancestor's (NULL when none). */
  public BCategoryMask getAppliedCategoryMask(BOrd ord)
  {
    for (String s = ord.toString(); !s.isEmpty(); s = s.lastIndexOf('/') > 0 ? s.substring(0, s.lastIndexOf('/')) : "")
    {
      BCategoryMask m = map.get(s);
      if (m != null) return m;
    }
    return BCategoryMask.NULL;
  }

  /** A map with the ord's mask set (removed for a NULL mask). */
  public BOrdToCategoryMap setCategoryMask(BOrd ord, BCategoryMask mask)
  {
    Map<String, BCategoryMask> m = new LinkedHashMap<>(map);
    if (mask == null || mask.isNull()) m.remove(ord.toString());
    else m.put(ord.toString(), mask);
    return new BOrdToCategoryMap(m);
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BCategoryMask> e : map.entrySet())
    {
      if (s.length() > 0) s.append('\n');
      s.append(e.getValue().encodeToString()).append('=').append(e.getKey());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    Map<String, BCategoryMask> m = new LinkedHashMap<>();
    for (String line : s.split("\n"))
    {
      int eq = line.indexOf('=');
      if (eq > 0) m.put(line.substring(eq + 1), (BCategoryMask)BCategoryMask.DEFAULT.decodeFromString(line.substring(0, eq)));
    }
    return new BOrdToCategoryMap(m);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdToCategoryMap.class);

  private final Map<String, BCategoryMask> map;
  /** The entries in order, for access by index (the map is never changed once made). */
  private final String[] ords;
  private final BCategoryMask[] masks;
}
