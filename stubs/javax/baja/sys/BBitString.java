// Stand-in for the framework core (javax.baja.sys): a set of named bits; Support keeps the
// ordinal/tag table of a bit string class.
package javax.baja.sys;

import java.util.Map;
import java.util.TreeMap;

/**
 * In this stub a bit string class fills Support with add, and Support keeps the ordinal-to-tag
 * pairs in a table sorted by ordinal; the bit string passed to its constructor is not used, and an
 * unknown ordinal or tag throws InvalidEnumException.
 */
public abstract class BBitString
  extends BSimple
{
  public abstract boolean getBit(int ordinal);
  public abstract int[] getOrdinals();
  public abstract String getTag(int ordinal);
  public abstract boolean isOrdinal(int ordinal);
  public abstract boolean isTag(String tag);
  public abstract int tagToOrdinal(String tag);
  public abstract String getDisplayTag(int ordinal, Context cx);
  public abstract BBitString getInstance(int[] ordinals);

  public static class Support
  {
    public Support(BBitString bits) {}

    public void add(int ordinal, String tag) { byOrdinal.put(ordinal, tag); }

    public String getTag(int ordinal)
    {
      String t = byOrdinal.get(ordinal);
      if (t == null) throw new InvalidEnumException(String.valueOf(ordinal));
      return t;
    }

    public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }

    public int[] getOrdinals() { return byOrdinal.keySet().stream().mapToInt(Integer::intValue).toArray(); }

    public boolean isOrdinal(int ordinal) { return byOrdinal.containsKey(ordinal); }

    public boolean isTag(String tag) { return byOrdinal.containsValue(tag); }

    public int tagToOrdinal(String tag)
    {
      for (Map.Entry<Integer, String> e : byOrdinal.entrySet()) if (e.getValue().equals(tag)) return e.getKey();
      throw new InvalidEnumException(tag);
    }

    private final Map<Integer, String> byOrdinal = new TreeMap<>();
  }

  public static final Type TYPE = Sys.loadType(BBitString.class);
}
