// Stand-in for the framework naming (javax.baja.naming): a list of ords as one simple value, encoded
// one ord a line.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList extends BSimple implements Iterable<BOrd>
{
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  public static final BOrdList DEFAULT = NULL;

  public static BOrdList make() { return NULL; }
  public static BOrdList make(BOrd ord) { return make(new BOrd[] { ord }); }
  /** The list of the ords of its encoded form (one ord a line). */
  public static BOrdList make(String s) { return (BOrdList)NULL.decodeFromString(s); }
  public static BOrdList make(BOrd[] ords) { return ords.length == 0 ? NULL : new BOrdList(ords.clone()); }

  private BOrdList(BOrd[] ords) { this.ords = ords; }
  /** The empty list is the null list. */
  public boolean isNull() { return ords.length == 0; }

  /** The list with the ord added at its end. */
  public static BOrdList add(BOrdList list, BOrd ord)
  {
    BOrd[] a = java.util.Arrays.copyOf(list.ords, list.ords.length + 1);
    a[list.ords.length] = ord;
    return new BOrdList(a);
  }

  /** The list without the ord at the index. */
  public static BOrdList remove(BOrdList list, int index)
  {
    java.util.List<BOrd> l = new java.util.ArrayList<>(java.util.Arrays.asList(list.ords));
    l.remove(index);
    return make(l.toArray(new BOrd[0]));
  }

  public java.util.Iterator<BOrd> iterator() { return java.util.Arrays.asList(ords).iterator(); }

  public BOrd[] toArray() { return ords.clone(); }
  public int size() { return ords.length; }
  public BOrd get(int i) { return ords[i]; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (BOrd o : ords) { if (sb.length() > 0) sb.append('\n'); sb.append(o.encodeToString()); }
    return sb.toString();
  }

  public BObject decodeFromString(String s)
  {
    List<BOrd> list = new ArrayList<>();
    for (String line : s.split("[\\n]")) if (!line.trim().isEmpty()) list.add(BOrd.make(line.trim()));
    return make(list.toArray(new BOrd[0]));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdList.class);

  private final BOrd[] ords;
}
