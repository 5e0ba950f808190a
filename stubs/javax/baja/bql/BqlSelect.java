// Stand-in for the framework's BQL engine (javax.baja.bql): a plain "select * from <extent>
// [where <predicate>] [order by <path> [asc|desc], ...]" statement. The predicate joins comparisons
// "path = literal" and "path != literal" (literal: 'text', null, a number, true or false, or a typed
// literal Type 'text' holding the value's string form slot-escaped) with and,
// or and parentheses; a path is dot-separated property names of a complex or keys of facets
// ("alarmData.escalated").
package javax.baja.bql;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;

public final class BqlSelect
{
  public static BqlSelect parse(String body)
  {
    BqlSelect s = new BqlSelect(tokens(body));
    s.expect("select"); s.expect("*"); s.expect("from");
    s.extent = s.next();
    if (s.peek("where"))
    {
      s.pos++;
      s.where = s.or();
    }
    if (s.peek("order"))
    {
      s.pos++; s.expect("by");
      while (true)
      {
        String path = s.next();
        boolean desc = s.peek("desc");
        if (desc || s.peek("asc")) s.pos++;
        Comparator<BObject> key = Comparator.comparing(r -> raw(r, path), BqlSelect::compare);
        s.order = s.order == null ? (desc ? key.reversed() : key) : s.order.thenComparing(desc ? key.reversed() : key);
        if (!s.peek(",")) break;
        s.pos++;
      }
    }
    if (s.pos < s.toks.size()) throw new IllegalArgumentException("bql: unexpected " + s.toks.get(s.pos));
    return s;
  }

  /** Sorts the rows by the order by clause (they stay as they are without one). */
  public <T extends BObject> void sort(List<T> rows) { if (order != null) rows.sort(order); }

  /** Values of one class that are comparable compare so, others by their text; nulls first. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b)
  {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable)a).compareTo(b);
    return String.valueOf(text(a)).compareTo(String.valueOf(text(b)));
  }

  /** The name after "from". */
  public String getExtent() { return extent; }

  /** True when the row meets the where clause (always without one). */
  public boolean matches(BObject row) { return where == null || where.test(row); }

  private interface Pred { boolean test(BObject row); }

  private Pred or()
  {
    Pred p = and();
    while (peek("or")) { pos++; Pred a = p, b = and(); p = r -> a.test(r) || b.test(r); }
    return p;
  }

  private Pred and()
  {
    Pred p = prim();
    while (peek("and")) { pos++; Pred a = p, b = prim(); p = r -> a.test(r) && b.test(r); }
    return p;
  }

  private Pred prim()
  {
    if (peek("(")) { pos++; Pred p = or(); expect(")"); return p; }
    String path = next();
    String op = next();
    if (!op.equals("=") && !op.equals("!=")) throw new IllegalArgumentException("bql: bad operator " + op);
    String lit = next();
    boolean typed = !lit.startsWith("'") && pos < toks.size() && toks.get(pos).startsWith("'");
    if (typed) lit = next();   // OrdList '...', Uuid '...'
    boolean eq = op.equals("=");
    String text = lit.startsWith("'") ? lit.substring(1, lit.length() - 1).replace("''", "'") : lit;
    String want = typed ? javax.baja.naming.SlotPath.unescape(text) : text;
    boolean isNull = lit.equals("null");
    return r -> { String v = value(r, path); return (isNull ? v == null : want.equals(v)) == eq; };
  }

  private static String value(BObject row, String path) { return text(raw(row, path)); }

  /** The value at the path, or null. */
  private static Object raw(BObject row, String path)
  {
    Object v = row;
    for (String n : path.split("\\."))
    {
      if (v instanceof BFacets) v = ((BFacets)v).get(n);
      else if (v instanceof BComplex && ((BComplex)v).getProperty(n) != null) v = ((BComplex)v).get(n);
      else return null;
    }
    return v;
  }

  private static String text(Object v)
  {
    if (v == null) return null;
    try { return v instanceof BSimple ? ((BSimple)v).encodeToString() : v.toString(); }
    catch (java.io.IOException e) { return v.toString(); }
  }

  private static List<String> tokens(String s)
  {
    List<String> list = new ArrayList<>();
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      int j = i + 1;
      if (c == '\'')
      {
        for (; j < s.length(); j++)
        {
          if (s.charAt(j) != '\'') continue;
          if (j + 1 < s.length() && s.charAt(j + 1) == '\'') { j++; continue; }
          break;
        }
        j++;
      }
      else if (c == '!' && j < s.length() && s.charAt(j) == '=') j++;
      else if ("()=*,".indexOf(c) < 0) while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=!',".indexOf(s.charAt(j)) < 0) j++;
      list.add(s.substring(i, Math.min(j, s.length())));
      i = j;
    }
    return list;
  }

  private BqlSelect(List<String> toks) { this.toks = toks; }

  private boolean peek(String t) { return pos < toks.size() && toks.get(pos).equalsIgnoreCase(t); }
  private String next() { if (pos >= toks.size()) throw new IllegalArgumentException("bql: unexpected end"); return toks.get(pos++); }
  private void expect(String t) { if (!peek(t)) throw new IllegalArgumentException("bql: expected " + t); pos++; }

  private final List<String> toks;
  private int pos;
  private String extent;
  private Pred where;
  private Comparator<BObject> order;
}
