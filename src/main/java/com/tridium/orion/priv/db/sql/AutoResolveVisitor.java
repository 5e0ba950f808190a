package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.ColumnDefinition;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.sql.BJoin;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.BSqlJoin;

import javax.baja.nre.util.Array;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.util.Columns;
import javax.baja.sys.Property;

/**
 * AutoResolveVisitor is a Visitor that builds on SelectVisitor to also
 * perform the following duties:
 *     1. to identify those columns currently being projected which are candidates for autoresolving
 *     2. to "eagerly load" these candidates along with the targeted queryText
 */
public class AutoResolveVisitor
  extends SelectVisitor
{
  /**
   * The fetcher is needed to look up the table definition behind each autoresolve reference; the
   * protected constructor leaves it null, so subclasses using it must set it before any
   * autoresolve field is visited.
   */
  public AutoResolveVisitor(BLocalOrionDatabase db, Fetch fetcher)
  {
    this(db);

    this.fetcher = fetcher;
  }

  protected AutoResolveVisitor(BLocalOrionDatabase db)
  {
    super(db);
  }

  /**
   * Called at the start of each visit, so the join list and alias counter restart per query and
   * aliases begin at ar1 every time.
   */
  protected void initialize()
  {
    super.initialize();

    autoResolvedJoins = new Array(BSqlJoin.class);

    // We will name each of the auto-resolved joins with an incrementing integer
    arIndex = 0;
  }

  public void visit(BFieldExpression node)
  {
    super.visit(node);

    // Only projected columns trigger eager loading; the same field used in a predicate or ordering
    // adds no joins.
    if (inProjectionColumn(node))
    {
      ArTableDefinition exprTable = getTableDefForExpr(node);
      Property property = helper.getFieldProperty(node);

      // If this is not an autoresolve field bail out now - it's been handled
      if (!BOrionObject.isAutoResolve(property))
        return;

      // Create a dummy BSqlField that will allow us to reference the column
      // to do the autoresolve on
      BSqlField sourceFK = new BSqlField(exprTable.getOrionType(), property).alias(exprTable.getTableAlias());

      // Find out what the target table refs are
      ArTableDefinition refTbl = new ArTableDefinition(fetcher.getRefTableDef(
                                        (BRef)property.getDefaultValue()));

      // Now recurse down the tree building all relevant joins and projection columns
      doAutoResolve(sourceFK, refTbl);
    }
  }

  /**
   * Given a "dummy" field that is known to have autoresolve set
   * to true build the join on it on this table, and then recurse to the columns
   * on the table referenced. Note that "refDef" must be a *dummy* table definition;
   * its table alias is set here.
   */
  protected void doAutoResolve(BSqlField sourceFK, ArTableDefinition refDef)
  {
    ColumnDefinition refKey = refDef.getKeyColumn();
    BSqlField refField = new BSqlField(refDef.getOrionType(), refKey.getProperty());
    String refAlias = null;

    // The counter is bumped before each join, including recursive ones, so every joined table gets
    // a distinct alias (ar1, ar2, ...) even when two paths reach the same table.
    arIndex++;
    refAlias = arPrefix + arIndex;
    refField.alias(refAlias);
    // The alias must be set on the definition before the column loop, because the projected
    // columns, grouping fields and nested source keys all read it from refDef.
    refDef.setTableAlias(refAlias); // modify dummy def to use the new alias

    // A left outer join keeps the parent row when the reference dangles or is empty; an inner join
    // would drop it.
    BSqlJoin autoJoin = new BSqlJoin(BJoin.leftOuterJoin, (BSqlField)sourceFK.newCopy(), refField);

    autoResolvedJoins.add(autoJoin);

    ColumnDefinition[] cols = refDef.getColumns();
    for (int i = 0; i < cols.length; i++)
    {
      // Each projected column is written before its own nested reference is expanded, so the
      // column order is depth-first and must match the order Fetch.setAutoResolvePropertyValues
      // reads back.
      queryText.append(", ");
      queryText.append(refDef.getTableAlias()).append('.').append(cols[i].getColumnName());

      // If the query is grouped, the auto-resolved columns must be
      // added to the grouping as well.
      if (query.hasGrouping())
      {
        BSqlField groupField = new BSqlField(refDef.getOrionType(), cols[i].getColumnName());
        groupField.alias(refDef.getTableAlias());
        query.getGrouping().add(Columns.groupBy(groupField));
      }

      // The recursion ends only when a table has no autoresolve columns, so a reference cycle
      // between tables would not terminate.
      if (cols[i].isAutoResolve())
      {
        BSqlField newSourceFK = new BSqlField(refDef.getOrionType(), cols[i].getProperty())
                                                      .alias(refDef.getTableAlias());
        AutoResolveVisitor.ArTableDefinition targetDef = new AutoResolveVisitor.ArTableDefinition(fetcher.getRefTableDef(cols[i]));
        doAutoResolve(newSourceFK, targetDef);
      }
    }
  }

  public void visit(BSqlJoin[] inner)
  {
    // Joins are only collected during projection, so by the time the joins are visited the list is
    // complete; they follow the explicit joins.
    super.visit(inner);

    // The auto-resolved joins are appended after the explicit joins.
    BSqlJoin[] autoJoins = (BSqlJoin[])(autoResolvedJoins.trim());
    for (int i = 0; i < autoJoins.length; i++)
    {
      visit(autoJoins[i]);
    }
  }

  protected ArTableDefinition getTableDefForExpr(BFieldExpression expr)
  {
    String alias = (String)helper.nodeToAlias.get(expr);

    // Use the field's own extent type for BSqlFields, otherwise the query's extent type
    return(expr instanceof BSqlField ?
            new ArTableDefinition(TableDefinition.get(db, ((BSqlField)expr).getExtentType()), alias) :
            new ArTableDefinition(TableDefinition.get(db, this.getExtentType()), alias));
  }

  // Wrapper class for TableDefinition that lets us alias the tables to join
  ///////////////////////////////////////////////////////////////////////////
  public class ArTableDefinition
  {
    public ArTableDefinition(TableDefinition toWrap)
    {
      this(toWrap, "");
    }

    public ArTableDefinition(TableDefinition toWrap, String tblAlias)
    {
      td = toWrap;
      tableAlias = tblAlias;
    }

    public String getTableName()
    {
      return td.getTableName();
    }

    public OrionType getOrionType()
    {
      return td.getOrionType();
    }

    public ColumnDefinition[] getKeyColumns()
    {
      return td.getKeyColumns();
    }

    public ColumnDefinition getKeyColumn()
    {
      return td.getKeyColumn();
    }

    public ColumnDefinition getIdentityColumn()
    {
      return td.getIdentityColumn();
    }

    public ColumnDefinition[] getColumns()
    {
      return td.getColumns();
    }

    public ColumnDefinition getColumn(String name)
    {
      return td.getColumn(name);
    }

    public String getTableAlias()
    {
      // An empty alias is reported as null, so hasTableAlias is false for definitions built
      // without one.
      return(tableAlias.equals("") ? null : tableAlias);
    }

    public void setTableAlias(String alias)
    {
      tableAlias = alias;
    }

    public boolean hasTableAlias()
    {
      return(getTableAlias() != null);
    }

    private TableDefinition td;
    private String tableAlias = null;

  } // class ArTableDefinition

  protected Fetch fetcher;
  protected Array<BSqlJoin> autoResolvedJoins;

  private static final String arPrefix = "ar";
  private int arIndex;

}
