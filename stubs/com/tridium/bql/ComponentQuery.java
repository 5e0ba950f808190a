// Stand-in for the framework's BQL engine (com.tridium.bql): a BQL query run over the component tree
// below a base component: "select [paths] from module:Type[, module:Type...] [stop] [depth=n] [where
// predicate] [order by path [asc|desc]]" makes a table of the components of the types (without paths,
// or "select *", the rows are the components themselves; else rows of the values at the paths, each
// column of the type of its values), "stop"
// not looking below a match; on a table base (the history space) "from <extent>" takes the table's
// rows; "module:Type.method()" calls the static method of the type's class on
// the base and gives what it returns. A query on a proxy of a fox session's station runs on that
// station's component (its rows of components come back as the session's proxies).
package com.tridium.bql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tridium.bql.compiler.BqlTokenizer;
import com.tridium.bql.compiler.ExprParser;
import com.tridium.bql.expression.BPath;
import com.tridium.data.BDataTable;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class ComponentQuery
{
  private ComponentQuery() {}

  /** What the query body gives for the base. */
  public static BObject run(BObject base, String body, Context cx)
  {
    Matcher call = CALL.matcher(body);
    if (call.matches())
    {
      Class<?> cls = Sys.getType(call.group(1)).getTypeClass();
      try { return (BObject)cls.getMethod(call.group(2), BObject.class).invoke(null, base); }
      catch (ReflectiveOperationException e) { throw new BajaRuntimeException("cannot call " + body, e); }
    }
    Matcher m = SELECT.matcher(body);
    if (!m.matches()) throw new IllegalArgumentException("BQL not understood: " + body);
    String[] paths = m.group(1).trim().isEmpty() ? new String[0] : m.group(1).trim().split("\\s*,\\s*");
    String[] from = m.group(2).split("\\s*,\\s*");
    Type[] types = new Type[from[0].indexOf(':') < 0 ? 0 : from.length];
    for (int i = 0; i < types.length; i++) types[i] = Sys.getType(from[i]);
    boolean stop = m.group(3) != null;
    int depth = m.group(4) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(4));
    BExpression where = m.group(5) == null ? null : new ExprParser().parse(new BqlTokenizer(m.group(5)));

    javax.baja.space.BComponentSpace sp = base instanceof BComponent ? ((BComponent)base).getComponentSpace() : null;
    BComponent at = sp == null ? null : sp.getProxiedComponent((BComponent)base);
    javax.baja.space.BComponentSpace proxies = at != null && at != base ? sp : null;   // a proxy's query runs at its station (a fox session's, as its actions do)
    if (proxies != null) base = at;
    List<BComponent> found = new ArrayList<>();
    if (base instanceof BComponent) collect((BComponent)base, types, stop, depth, where, cx, found);
    else if (base instanceof BITable && types.length == 0)   // "from <extent>": the rows of the table
      try (TableCursor<?> c = ((BITable<?>)base).cursor())
      {
        while (c.next()) if (where == null || BBoolean.TRUE.equals(where.evaluate((BObject)c.get(), cx))) found.add((BComponent)c.get());
      }
    if (m.group(6) != null)
    {
      BPath key = new BPath(m.group(6));
      Comparator<BComponent> order = Comparator.comparing(c -> String.valueOf(key.evaluate(c, cx)));
      found.sort(m.group(7) != null && m.group(7).equalsIgnoreCase("desc") ? order.reversed() : order);
    }
    if (paths.length == 0 || paths.length == 1 && paths[0].equals("*"))
    {
      if (proxies != null) found.replaceAll(c -> proxies.loadProxy(proxies.getRootComponent(), c.getSlotPath().getBody()));   // its rows come back as the session's proxies
      return new ComponentTable(types.length == 0 ? BComponent.TYPE : types[0], found);
    }

    BPath[] columns = new BPath[paths.length];
    for (int i = 0; i < paths.length; i++) columns[i] = new BPath(paths[i]);
    BObject[][] cells = new BObject[found.size()][paths.length];
    for (int r = 0; r < cells.length; r++)
      for (int i = 0; i < paths.length; i++) cells[r][i] = columns[i].evaluate(found.get(r), cx);
    BDataTable table = new BDataTable();
    for (int i = 0; i < paths.length; i++)
    {
      Type type = BObject.TYPE;   // a column is of the type of its (first) value
      for (BObject[] row : cells) if (row[i] != null) { type = row[i].getType(); break; }
      table.addColumn(paths[i], type, 0, BFacets.NULL);
    }
    table.startRows();
    for (BObject[] row : cells)
    {
      table.startRow();
      for (BObject v : row) table.set(v, BFacets.NULL);
      table.endRow();
    }
    table.endRows();
    return table;
  }

  /** The components a "select *" found: each row is the component (column "component"). */
  public static final class ComponentTable
    extends BObject
    implements javax.baja.collection.BITable<BComponent>
  {
    ComponentTable(Type type, List<BComponent> rows) { this.columnType = type; this.rows = rows; }

    public javax.baja.collection.ColumnList getColumns()
    {
      javax.baja.collection.Column column = new javax.baja.collection.Column()
      {
        public String getName() { return "component"; }
        public Type getType() { return columnType; }
      };
      return new javax.baja.collection.ColumnList()
      {
        public int size() { return 1; }
        public javax.baja.collection.Column get(int index) { return column; }
        public javax.baja.collection.Column get(String name) { return "component".equals(name) ? column : null; }
      };
    }

    public javax.baja.collection.TableCursor<BComponent> cursor()
    {
      return new javax.baja.collection.TableCursor<BComponent>()
      {
        public boolean next() { return ++at < rows.size(); }
        public BComponent get() { return rows.get(at); }
        public javax.baja.sys.BIObject cell(javax.baja.collection.Column column) { return get(); }
        public void close() {}
        private int at = -1;
      };
    }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(ComponentTable.class);

    private final Type columnType;
    private final List<BComponent> rows;
  }

  private static void collect(BComponent c, Type[] types, boolean stop, int depth, BExpression where, Context cx, List<BComponent> found)
  {
    boolean match = Arrays.stream(types).anyMatch(c.getType()::is) && (where == null || BBoolean.TRUE.equals(where.evaluate(c, cx)));
    if (match) found.add(c);
    if ((match && stop) || depth <= 0) return;
    for (BComponent kid : c.getChildComponents()) collect(kid, types, stop, depth - 1, where, cx, found);
  }

  private static final Pattern CALL = Pattern.compile("\\s*(\\w+:\\w+)\\.(\\w+)\\(\\s*\\)\\s*");
  private static final Pattern SELECT = Pattern.compile(
    "\\s*select\\s+(.*?)\\s*from\\s+([\\w.]+(?::\\w+)?(?:\\s*,\\s*\\w+:\\w+)*)(\\s+stop)?(?:\\s+depth\\s*=\\s*(\\d+))?(?:\\s+where\\s+(.*?))?"
    + "(?:\\s+order\\s+by\\s+(\\S+)(?:\\s+(asc|desc))?)?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
