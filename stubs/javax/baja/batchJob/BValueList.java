// Stand-in for the batch job module's value list (javax.baja.batchJob): an immutable list of
// values, such as the ids of the devices a job processes; encodes as its values' type specs and
// strings ("baja:String=A;baja:String=B").
package javax.baja.batchJob;

import java.io.IOException;
import java.lang.reflect.Array;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BValueList extends BSimple
{
  @SafeVarargs
  public static <T extends BValue> BValueList make(T... values) { return new BValueList(values.clone()); }

  /** A new list: the list's values and the value at the end. */
  public static BValueList add(BValueList list, BValue value)
  {
    BValue[] v = list.values;
    Class<?> c = v.getClass().getComponentType().isInstance(value) ? v.getClass().getComponentType() : BValue.class;
    BValue[] r = (BValue[])Array.newInstance(c, v.length + 1);
    System.arraycopy(v, 0, r, 0, v.length);
    r[v.length] = value;
    return new BValueList(r);
  }

  private BValueList(BValue[] values) { this.values = values; }

  public int size() { return values.length; }
  public BValue getValue(int index) { return values[index]; }
  /** The values, in an array of their most specific common class. */
  public BValue[] toArray() { return values.clone(); }

  /** The values as "module:Type=value" items joined by ';' (';' and '\\' in a value escaped with '\\'). */
  public String encodeToString() throws IOException
  {
    StringBuilder s = new StringBuilder();
    for (BValue v : values)
    {
      if (s.length() > 0) s.append(';');
      s.append(v.getType().getTypeSpec()).append('=').append(((BSimple)v).encodeToString().replace("\\", "\\\\").replace(";", "\\;"));
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.isEmpty()) return DEFAULT;
    java.util.List<String> items = new java.util.ArrayList<>();
    StringBuilder cur = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) cur.append(s.charAt(++i));
      else if (c == ';') { items.add(cur.toString()); cur.setLength(0); }
      else cur.append(c);
    }
    items.add(cur.toString());
    BValue[] v = new BValue[items.size()];
    Class<?> common = null;
    for (int i = 0; i < v.length; i++)
    {
      String item = items.get(i);
      int eq = item.indexOf('=');
      Type t = Sys.getType(item.substring(0, eq));
      v[i] = (BValue)((BSimple)t.getInstance()).decodeFromString(item.substring(eq + 1));
      common = common == null || common == v[i].getClass() ? v[i].getClass() : BValue.class;
    }
    BValue[] r = (BValue[])Array.newInstance(common, v.length);
    System.arraycopy(v, 0, r, 0, v.length);
    return new BValueList(r);
  }

  private final BValue[] values;

  public static final BValueList DEFAULT = new BValueList(new BValue[0]);
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValueList.class);
}
