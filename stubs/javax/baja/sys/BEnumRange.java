// Stand-in for the framework core (javax.baja.sys): the ordinals and tags an enum may take: a frozen
// enum's class, or a list of ordinal/tag pairs. Encoded as a class name or "tag=ordinal,...".
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;

public final class BEnumRange extends BSimple
{
  public static final BEnumRange DEFAULT = new BEnumRange(null, new int[0], new String[0]);
  public static final BEnumRange NULL = DEFAULT;

  public static BEnumRange make(Type frozenType)
  {
    List<BFrozenEnum> m = BFrozenEnum.members(frozenType.getTypeClass());
    int[] o = new int[m.size()];
    String[] t = new String[m.size()];
    for (int i = 0; i < o.length; i++) { o[i] = m.get(i).getOrdinal(); t[i] = m.get(i).getTag(); }
    return new BEnumRange(frozenType, o, t);
  }

  /** A range of the first count ordinals and tags (options are not kept here). */
  public static BEnumRange make(Type frozenType, int[] ordinals, String[] tags, int count, BFacets options)
  {
    return new BEnumRange(frozenType, java.util.Arrays.copyOf(ordinals, count), java.util.Arrays.copyOf(tags, count));
  }
  public static BEnumRange make(int[] ordinals, String[] tags) { return new BEnumRange(null, ordinals.clone(), tags.clone()); }
  /** A range of the frozen type (null: a dynamic range) extended by the ordinals and tags. */
  public static BEnumRange make(Type frozenType, int[] ordinals, String[] tags) { return new BEnumRange(frozenType, ordinals.clone(), tags.clone()); }

  public static BEnumRange make(String[] tags)
  {
    int[] o = new int[tags.length];
    for (int i = 0; i < o.length; i++) o[i] = i;
    return new BEnumRange(null, o, tags.clone());
  }

  private BEnumRange(Type frozen, int[] ordinals, String[] tags) { this.frozen = frozen; this.ordinals = ordinals; this.tags = tags; }

  public Type getFrozenType() { return frozen; }
  public int[] getOrdinals() { return ordinals.clone(); }
  public boolean isNull() { return ordinals.length == 0; }

  public boolean isOrdinal(int ordinal)
  {
    for (int o : ordinals) if (o == ordinal) return true;
    return false;
  }

  public boolean isTag(String tag) { return index(tag) >= 0; }

  public String getTag(int ordinal)
  {
    for (int i = 0; i < ordinals.length; i++) if (ordinals[i] == ordinal) return tags[i];
    return String.valueOf(ordinal);
  }

  /**
   * The context is ignored and the raw tag is returned. The framework instead looks the display
   * text up in the lexicon.
   */
  public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }

  public int tagToOrdinal(String tag)
  {
    int i = index(tag);
    if (i < 0) throw new InvalidEnumException(tag);
    return ordinals[i];
  }

  private int index(String tag)
  {
    for (int i = 0; i < tags.length; i++) if (tags[i].equals(tag)) return i;
    return -1;
  }

  public BEnum get(int ordinal)
  {
    if (frozen != null)
    {
      for (BFrozenEnum e : BFrozenEnum.members(frozen.getTypeClass())) if (e.getOrdinal() == ordinal) return e;
      throw new InvalidEnumException(String.valueOf(ordinal));
    }
    return BDynamicEnum.make(ordinal, this);
  }

  public BEnum get(int ordinal, boolean checked)
  {
    if (checked && !isOrdinal(ordinal)) throw new InvalidEnumException(String.valueOf(ordinal));
    return get(ordinal);
  }

  public BEnum get(String tag) { return get(tagToOrdinal(tag)); }

  public String encodeToString()
  {
    if (frozen != null) return frozen.getTypeClass().getName();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ordinals.length; i++) sb.append(i == 0 ? "" : ",").append(tags[i]).append('=').append(ordinals[i]);
    return sb.toString();
  }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    s = s.trim();
    if (s.isEmpty()) return DEFAULT;
    if (s.indexOf('=') < 0)
    {
      try { return make(Sys.getType(s)); }
      catch (RuntimeException e) { throw new java.io.IOException("bad range: " + s); }
    }
    String[] parts = s.split(",");
    int[] o = new int[parts.length];
    String[] t = new String[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      int eq = parts[i].indexOf('=');
      t[i] = parts[i].substring(0, eq);
      o[i] = Integer.parseInt(parts[i].substring(eq + 1).trim());
    }
    return make(o, t);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private final Type frozen;
  private final int[] ordinals;
  private final String[] tags;
}
