// Stand-in for the framework core (javax.baja.sys): an enum whose range is fixed by its class: each
// public static final instance field is a member, its field name the tag.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BFrozenEnum extends BEnum
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }

  /** The tag (for a context: the same tag here). */
  public String getTag(Context cx) { return getTag(); }

  public String getTag()
  {
    for (BFrozenEnum e : members(getClass())) if (e.ordinal == ordinal) return e.tag;
    return String.valueOf(ordinal);
  }

  public BEnumRange getRange() { return BEnumRange.make(getType()); }

  public String encodeToString() throws java.io.IOException { return getTag(); }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return getRange().get(s.trim()); }
    catch (RuntimeException e) { throw new java.io.IOException("bad " + getType().getTypeName() + ": " + s); }
  }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }
  public int hashCode() { return ordinal; }

  /** The members of a frozen enum class in ordinal order. */
  static List<BFrozenEnum> members(Class<?> cls)
  {
    return MEMBERS.computeIfAbsent(cls, c ->
    {
      List<BFrozenEnum> list = new ArrayList<>();
      for (Field f : c.getDeclaredFields())
      {
        int m = f.getModifiers();
        if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || f.getType() != c || f.getName().equals("DEFAULT")) continue;
        try
        {
          BFrozenEnum e = (BFrozenEnum)f.get(null);
          if (e == null || list.contains(e)) continue;
          e.tag = f.getName();
          list.add(e);
        }
        catch (IllegalAccessException x) { throw new BajaRuntimeException(x); }
      }
      list.sort((a, b) -> Integer.compare(a.ordinal, b.ordinal));
      return list;
    });
  }

  private static final Map<Class<?>, List<BFrozenEnum>> MEMBERS = new ConcurrentHashMap<>();

  private final int ordinal;
  private String tag;
}
