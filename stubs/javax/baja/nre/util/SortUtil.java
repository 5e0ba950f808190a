// Stand-in for the framework's runtime utilities (javax.baja.nre.util): sorting helpers.
package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;

public final class SortUtil
{
  private SortUtil() {}

  /** Compare two values, nulls first, Comparable values by their own order, others by text. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object a, Object b)
  {
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable)a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }

  /** Natural order (comparables by compareTo, others by their text), nulls first; and its reverse. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Comparator<Object> ASCENDING = (a, b) ->
    a == b ? 0 : a == null ? -1 : b == null ? 1
    : a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable)a).compareTo(b) : String.valueOf(a).compareTo(String.valueOf(b));
  public static final Comparator<Object> DESCENDING = ASCENDING.reversed();

  /** Sort the keys by the comparator, and the values in the same order as their keys. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void sort(Object[] keys) { java.util.Arrays.sort(keys); }

  public static <T> void sort(T[] keys, Object[] values, Comparator<? super T> cmp)
  {
    Integer[] order = new Integer[keys.length];
    for (int i = 0; i < order.length; i++) order[i] = i;
    Arrays.sort(order, (a, b) -> cmp.compare(keys[a], keys[b]));
    Object[] k = keys.clone();
    Object[] v = values.clone();
    for (int i = 0; i < order.length; i++)
    {
      ((Object[])keys)[i] = k[order[i]];
      values[i] = v[order[i]];
    }
  }

  /** Sort the keys, and the values in the same order as their keys (ascending). */
  public static void sort(Comparable[] keys, Object[] values) { sort(keys, values, Comparator.naturalOrder()); }

  /** Sort mixed keys (compared as compare() does), and the values in the same order as their keys. */
  public static void sort(Object[] keys, Object[] values, boolean ascending)
  {
    sort(keys, values, ascending ? ASCENDING : DESCENDING);
  }

  /** Sort the keys, and the values in the same order as their keys (keys[i] goes with values[i]). */
  public static void sort(String[] keys, Object[] values, boolean ascending)
  {
    Integer[] order = new Integer[keys.length];
    for (int i = 0; i < order.length; i++) order[i] = i;
    Comparator<Integer> byKey = Comparator.comparing(i -> keys[i]);
    Arrays.sort(order, ascending ? byKey : byKey.reversed());
    String[] k = keys.clone();
    Object[] v = values.clone();
    for (int i = 0; i < order.length; i++)
    {
      ((Object[])keys)[i] = k[order[i]];
      values[i] = v[order[i]];
    }
  }
}
