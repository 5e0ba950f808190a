// Stand-in for the framework's BQL engine (com.tridium.bql): a BQL query run over the component tree
// below a base component: "select [paths] from module:Type [stop] [depth=n] [where predicate]" makes a
// table of the components of the type (without paths, or "select *", the rows are the components
// themselves; else rows of the values at the paths), "stop"
// not looking below a match; "module:Type.method()" calls the static method of the type's class on
// the base and gives what it returns.
package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tridium.bql.compiler.BqlTokenizer;
import com.tridium.bql.compiler.ExprParser;
import com.tridium.bql.expression.BPath;
import com.tridium.data.BDataTable;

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
    Type type = Sys.getType(m.group(2));
    boolean stop = m.group(3) != null;
    int depth = m.group(4) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(4));
    BExpression where = m.group(5) == null ? null : new ExprParser().parse(new BqlTokenizer(m.group(5)));

    List<BComponent> found = new ArrayList<>();
    if (base instanceof BComponent) collect((BComponent)base, type, stop, depth, where, cx, found);
    if (paths.length == 1 && paths[0].equals("*")) return new ComponentTable(type, found);

    BDataTable table = new BDataTable();
    if (paths.length == 0) table.addColumn("component", type, 0, BFacets.NULL);
    for (String p : paths) table.addColumn(p, null, 0, BFacets.NULL);
    table.startRows();
    for (BComponent c : found)
    {
      table.startRow();
      if (paths.length == 0) table.set(c, BFacets.NULL);
      for (String p : paths) table.set(new BPath(p).evaluate(c, cx), BFacets.NULL);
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

  private static void collect(BComponent c, Type type, boolean stop, int depth, BExpression where, Context cx, List<BComponent> found)
  {
    boolean match = c.getType().is(type) && (where == null || BBoolean.TRUE.equals(where.evaluate(c, cx)));
    if (match) found.add(c);
    if ((match && stop) || depth <= 0) return;
    for (BComponent kid : c.getChildComponents()) collect(kid, type, stop, depth - 1, where, cx, found);
  }

  private static final Pattern CALL = Pattern.compile("\\s*(\\w+:\\w+)\\.(\\w+)\\(\\s*\\)\\s*");
  private static final Pattern SELECT = Pattern.compile(
    "\\s*select\\s+(.*?)\\s*from\\s+(\\w+:\\w+)(\\s+stop)?(?:\\s+depth\\s*=\\s*(\\d+))?(?:\\s+where\\s+(.*))?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
