// Stand-in for the framework core (javax.baja.sys): a set of component event ids (see
// BComponentEvent.getIdStrings); its string form is the ids' names separated by commas.
package javax.baja.sys;

import java.util.BitSet;

public final class BComponentEventMask
  extends BSimple
{
  public static BComponentEventMask make(int[] ids)
  {
    BitSet bits = new BitSet();
    for (int id : ids) bits.set(id);
    return new BComponentEventMask(bits);
  }

  private BComponentEventMask(BitSet bits) { this.bits = bits; }

  public boolean includes(int id) { return id >= 0 && bits.get(id); }

  public String encodeToString()
  {
    String[] names = BComponentEvent.getIdStrings();
    StringBuilder s = new StringBuilder();
    for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
      s.append(s.length() == 0 ? "" : ",").append(i < names.length ? names[i] : "id" + i);
    return s.toString();
  }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    java.util.List<String> names = java.util.Arrays.asList(BComponentEvent.getIdStrings());
    BitSet bits = new BitSet();
    for (String n : s.split(","))
    {
      n = n.trim();
      if (n.isEmpty()) continue;
      int id = names.indexOf(n);
      if (id < 0) throw new java.io.IOException("unknown component event: " + n);
      bits.set(id);
    }
    return new BComponentEventMask(bits);
  }

  private final BitSet bits;

  public static final BComponentEventMask EMPTY = new BComponentEventMask(new BitSet());
  public static final BComponentEventMask DEFAULT = EMPTY;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentEventMask.class);
}
