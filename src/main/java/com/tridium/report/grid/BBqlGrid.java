package com.tridium.report.grid;

import javax.baja.agent.AgentList;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Tables;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.report.grid.BGrid;
import javax.baja.report.grid.GridModel;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * The BQL Grid implementation. See the following javadocs: 
 * <ul><li>{@link javax.baja.report.grid.BIGrid}
 * </ul>
 */

public class BBqlGrid extends BGrid
{
///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the query.
   */
  public BOrd getQuery() { return (BOrd)get(query); }
  
  /**
   * Query to use on grid.  Columns must be listed explicitly; an
   * "ordInSession" column is prepended to each bql part and used as
   * the target ord of each row, resolved against the base object.
   * @see #setQuery
   */
  public void setQuery(BOrd v) { set(query, v, null); }
  
  /**
   * Query to use on grid.  Columns must be listed explicitly; an
   * "ordInSession" column is prepended to each bql part and used as
   * the target ord of each row, resolved against the base object.
   */
  public static final Property query = newProperty(0, BOrd.NULL, null);
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlGrid.class);

///////////////////////////////////////////////////////////////////////////
// Grid Methods
///////////////////////////////////////////////////////////////////////////

  private class Model 
    extends GridModel
  {
    Context cx;
    String[]   cols;
    String[]   names;
    BFormat[] formats;
    OrdTarget[] targets;

    @Override
    public int getRowCount()
    {
      // A grid with no columns reports zero rows, even when it has targets.
      if (targets.length  == 0)
        return 0;
      if (cols.length == 0)
        return 0;
      
      return targets.length;
    }
    
    @Override
    public int getColumnCount()
    {
      return cols.length;
    }
      
    @Override
    public String getColumnName(int col)
    {
      return names[col];
    }

    @Override
    public BFormat getColumnFormat(int col)
    {
      return formats[col];
    }
  
    /**
     * Every column of a row shares that row's single target, and the per-column format picks out
     * the field to show.
     */
    @Override
    public OrdTarget getTargetAt(int row, int col)
    {
      return targets[row];
    }
  
    @Override
    public BObject getObjectAt(int row, int col)
    {
      OrdTarget target = getTargetAt(row, col);
      return target == null ? null : target.get();
    }
  }

  @Override
  public GridModel resolve(BObject base, Context cx)
  {
    BOrd query = getQuery();

    Model m;
    // A null query yields an empty model with no names or formats. That is safe only because the
    // column count is zero, so those arrays are never indexed.
    if (query.isNull()) {
      // a null query gives an empty grid
      m = new Model();
      m.cols = new String[0];
      m.targets = new OrdTarget[0];
      return m;
    }

    OrdQuery[] parts = query.parse();
    for (int i = 0; i < parts.length; i++) {
      if ("bql".equals(parts[i].getScheme())) {
        // a bql query
        String s = parts[i].getBody();
        // A wildcard is rejected because ordInSession is spliced in as the first column, and the
        // remaining columns are then named from the select list.
        if (s.startsWith("select *"))
          throw new IllegalArgumentException("You must explicitly specify columns for your query (do not use '*').");
        // For example "select name, out" becomes "select ordInSession, name, out". Column 0 is
        // later used as the row ord and is left out of the visible columns.
        s = "select ordInSession," + s.substring("select ".length());
        parts[i] = BqlQuery.make(s);
      }
    }

    query = BOrd.make(parts);

    // relativize against the base's nav ord
    if (base instanceof BINavNode) {
      // When the base has a nav ord, the query is made absolute from it and then session-relative,
      // so it resolves the same way against the base.
      query = BOrd.make(((BINavNode)base).getNavOrd(), query).normalize().relativizeToSession();
    } 

    // The whole result is slurped into memory so rows can be indexed and counted.
    BIRandomAccessTable<?> table = Tables.slurp((BITable)query.resolve(base).get());

    ColumnList cols = table.getColumns();
    m = new Model();
    m.cx = cx;
    // The visible columns start at index 1, because index 0 is the prepended ordInSession.
    m.cols = new String[cols.size()-1];
    m.names = new String[m.cols.length];
    m.formats = new BFormat[m.cols.length];
    for(int i = 1; i < cols.size(); i++) {
      m.cols[i-1] = cols.get(i).getName();
      m.names[i-1] = cols.get(i).getDisplayName(cx);
      // Each format is the column name wrapped in percent signs, so the row target's matching
      // value is shown; for example "%out%".
      m.formats[i-1] = BFormat.make("%" + cols.get(i).getName() + "%");
    }

    BOrd[] ords = new BOrd[table.size()];
    for(int i=0; i< table.size(); i++)
      ords[i] = BOrd.make(table.get(i).cell(cols.get(0)).toString());
   BatchResolve br = new BatchResolve(ords);

    try {
      // If any ord fails, the whole batch throws. The fallback below then keeps the targets that
      // did resolve and stores null for the rest, which getObjectAt turns into empty cells.
      m.targets = br.resolve(base, cx).getTargets();
    } catch (UnresolvedException x) {
      // keep the targets that did resolve, null for the rest
      m.targets = new OrdTarget[ ords.length ];
      for(int i=0; i<m.targets.length; i++)
        m.targets[i] = br.isResolved(i) ? br.getTarget(i) : null;
    }

    return m;
  }

  /**
   * Reorder the agents so the labelling is on top.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    // The grid table and label pane views are moved ahead of the other agents.
    return GridCompUtil.reorderAgents(super.getAgents(cx));
  }
  
  public BIcon getIcon()  { return icon; }
  
  private static final BIcon icon = BIcon.make("module://report/icons/bqlGrid.png");
}
