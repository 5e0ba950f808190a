// Stand-in for the framework's utilities (javax.baja.util.BNameList): an ordered set of names, as a
// simple value; the string form is the names joined by ';'.
package javax.baja.util;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNameList extends BSimple
{
  public static final BNameList NULL = new BNameList(new String[0]);
  public static final BNameList DEFAULT = NULL;

  public static BNameList make(String... names)
  {
    if (names == null || names.length == 0) return NULL;
    return new BNameList(new LinkedHashSet<>(Arrays.asList(names)).toArray(new String[0]));
  }

  private BNameList(String[] names) { this.names = names; }

  /** The names of a and, after them, those of b that a lacks. */
  public static BNameList union(BNameList a, BNameList b)
  {
    java.util.LinkedHashSet<String> s = new java.util.LinkedHashSet<>(Arrays.asList(a.names));
    s.addAll(Arrays.asList(b.names));
    return make(s.toArray(new String[0]));
  }

  /** The names of a that b lacks. */
  public static BNameList difference(BNameList a, BNameList b)
  {
    java.util.List<String> l = new java.util.ArrayList<>(Arrays.asList(a.names));
    l.removeAll(Arrays.asList(b.names));
    return make(l.toArray(new String[0]));
  }

  public String[] getNames() { return names.clone(); }
  public boolean isNull() { return names.length == 0; }
  public boolean contains(String name) { return Arrays.asList(names).contains(name); }

  public String encodeToString() { return String.join(";", names); }
  public BObject decodeFromString(String s) { return s.isEmpty() ? NULL : make(s.split(";")); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameList.class);

  private final String[] names;
}
