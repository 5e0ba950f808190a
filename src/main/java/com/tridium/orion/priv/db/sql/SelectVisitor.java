/*
 * Translates a BQuery tree into SQL SELECT text, appending to the inherited queryText buffer and
 * collecting parameters as it goes. visit(BQuery) renders each clause (projection, joins, WHERE,
 * GROUP BY, HAVING, ORDER BY) into its own buffer first. It then assembles them around the FROM
 * extent, which keeps ORDER BY separate so database-specific pagination can wrap or relocate it.
 * While visiting projection columns it fills returnTypeProps, from which getResultType builds a
 * dynamic Orion type unless the projection is an extent projection. Sub-queries and unaliased
 * function columns are rendered by fresh SelectVisitor instances, and sub-query parameters are
 * merged into this visitor's list.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.priv.model.DynamicOrionProperty;
import com.tridium.orion.sql.BExtentProjection;
import com.tridium.orion.sql.BPage;
import com.tridium.orion.sql.BSqlCase;
import com.tridium.orion.sql.BSqlJoin;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.BSubSqlQuery;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.query.BExpression;
import javax.baja.query.BExtent;
import javax.baja.query.BProjectionColumn;
import javax.baja.query.BQuery;
import javax.baja.query.BQueryNode;
import javax.baja.query.BTypedExtent;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.expression.BFunctionExpression;
import javax.baja.query.expression.BSimpleExpression;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

public class SelectVisitor extends SqlVisitor
{

////////////////////////////////////////////////////////////////
// Constructors + Initialize
////////////////////////////////////////////////////////////////

  /**
   * Construct the visitor.  Use this constructor when you are starting
   * a new SELECT tree.  Use the constructor with the SqlHelper argument
   * when you are already in the process of visiting.
   */
  public SelectVisitor(BLocalOrionDatabase db)
  {
    // No helper yet; visit(BQuery) creates one bound to the query it is given.
    this(db, null);
  }

  /**
   * Construct a visitor.
   */
  public SelectVisitor(BLocalOrionDatabase db, SqlHelper helper)
  {
    super(db);
    // A helper passed in from an outer visitor is shared, so field resolution in the nested visit
    // uses the same query context.
    this.helper = helper;
  }

  public OrionType getResultType()
  {
    // Only meaningful after visit(BQuery), since it reads both the stored query and the properties
    // collected while visiting projection columns.
    return (query.getProjection() instanceof BExtentProjection) ? getExtentType() : BOrionSpace.createDynamicType(returnTypeProps.trim());
  }

  protected void initialize()
  {
    // Resets all per-query state, so one visitor instance can be reused for another query.
    super.initialize();
    query = null;
    returnTypeProps = new Array(Property.class);
    isSelectAll = false;
  }

////////////////////////////////////////////////////////////////
// Visit Utility Methods
////////////////////////////////////////////////////////////////

  /**
   * Move the text from the query text StringBuffer into the given String buffer.
   */
  private void setBufferFromQT(StringBuffer sb)
  {
    // Moving the text out and restarting queryText lets each clause be rendered in isolation and
    // reassembled in a different order later.
    sb.append(queryText);
    queryText = new StringBuffer();
  }

  /**
   * Get the ALIAS name of the given projection column.
   */
  private String getAlias(BExpression projectionExpr)
  {
    // Assumes the parent is a BProjectionColumn; callers check inProjectionColumn before calling
    // this.
    BProjectionColumn c = (BProjectionColumn)projectionExpr.getParent();

    if (c.hasAlias())
    {
      return c.getAlias();
    }
    return null;
  }

  /**
   * Return true if this node exists in a projection column.
   */
  protected boolean inProjectionColumn(BQueryNode node)
  {
    return (node.getParent() != null) && node.getParent().getType().is(BProjectionColumn.TYPE);
  }

  protected OrionType getExtentType()
  {
    try
    {
      // Only the first extent type is used; a missing extent, an untyped extent or any other
      // failure is rethrown as an OrionException.
      return (OrionType)query.getExtent().asTypedExtent().listTypes()[0];
    }
    catch (Exception x)
    {
      throw new OrionException("Failed to build query because the extent is not set, or is not a BTypedExtent.", x);
    }
  }

////////////////////////////////////////////////////////////////
// Visit Query
////////////////////////////////////////////////////////////////

  /**
   * Visit an entire query.
   */
  public void visit(BQuery node)
  {
    // Must come first: it clears the previous query's state before the new query and helper are
    // stored.
    initialize();
    query = node;
    helper = new SqlHelper(db, query);

    //First read in the text for the Projection, with parameter substitution on.
    StringBuffer proj = new StringBuffer();
    proj.append("SELECT ");
    if (node.hasProjection())
    {
      try
      {
        // Substitution is on only around the projection, join and HAVING visits; each finally
        // switches it off so the flag never leaks into WHERE, GROUP BY or ORDER BY, even when a
        // visit throws.
        setUseParameterSubstitution(true);
        visit(node.getProjection());
        setBufferFromQT(proj);
      }

      finally
      {
        setUseParameterSubstitution(false);
      }
    }

    //Join Expressions
    StringBuffer join = new StringBuffer();
    if (query instanceof BSqlQuery)
    {
      try
      {
        setUseParameterSubstitution(true);
        visit(((BSqlQuery)query).getJoins());
      }
      finally
      {
        setUseParameterSubstitution(false);
      }
    }
    // Called outside the if, so for a plain BQuery the join buffer stays empty and queryText is
    // still reset.
    setBufferFromQT(join);

    //Predicate
    StringBuffer pred = new StringBuffer();
    if (node.hasPredicate())
    {
      pred.append("WHERE ");
      visit(node.getPredicate());
      setBufferFromQT(pred);
    }

    //Group By
    StringBuffer groupBy = new StringBuffer();
    if (node.hasGrouping())
    {
      groupBy.append("GROUP BY ");
      visit(node.getGrouping());
      setBufferFromQT(groupBy);
    }

    //Having
    StringBuffer having = new StringBuffer();
    if (node.hasHaving())
    {
      try
      {
        setUseParameterSubstitution(true);
        having.append("HAVING ");
        visit(node.getHaving());
        setBufferFromQT(having);
      }
      finally
      {
        setUseParameterSubstitution(false);
      }
    }

    //Order By
    StringBuffer orderBy = new StringBuffer();
    if (node.hasOrdering())
    {
      orderBy.append("ORDER BY ");
      visit(node.getOrdering());
      setBufferFromQT(orderBy);
    }

    //Now do the actual building of the string.
    queryText.append(proj);

    if (node.hasExtent())
    {
      queryText.append("FROM ");
      visit((BExtent)node.getExtent());
    }

    queryText.append(join);
    queryText.append(pred);
    queryText.append(groupBy);
    queryText.append(having);

    // The page is applied in SQL only for a BSqlQuery whose database supports it; otherwise ORDER
    // BY is appended as usual and no page limit appears in the text.
    if ((query instanceof BSqlQuery) && ((BSqlQuery)query).hasPage() && dbSupportsPagination())
    {
      //Paginate now
      queryText = paginate((BSqlQuery)query, orderBy);
    }
    else
    {
      queryText.append(orderBy);
    }
  }


  /**
   * Override the base behavior to handle the CASE statements.
   */
  public void visit(BExpression expr)
  {
    // CASE and sub-query nodes are intercepted before the base visitor, which would not render
    // them this way.
    if (expr instanceof BSqlCase)
    {
      visit((BSqlCase) expr);
    }
    else if (expr instanceof BSubSqlQuery)
    {
      visitQuery((BSubSqlQuery)expr);
    }
    else
    {
      super.visit(expr);
    }
  }

  public void visit(BProjectionColumn node)
  {
    // Field columns are routed to this class's field visit so they are resolved to column names
    // and recorded as result properties.
    if (node.getColumnExpression() instanceof BFieldExpression)
    {
      visit((BFieldExpression)node.getColumnExpression());
    }
    else
    {
      super.visit(node);
    }
  }

  /**
   * Visit the array of joins.
   */
  public void visit(BSqlJoin[] inner)
  {
    if (inner.length == 0)
    {
      return;
    }

    for (int i = 0; i < inner.length; i++)
    {
      visit(inner[i]);
    }
  }

  /**
   * Visit a join.
   */
  public void visit(BSqlJoin join)
  {
    // The join kind's tag is turned into friendly words and upper-cased to form the join keyword
    // placed before the joined table.
    queryText.append(' ').append(TextUtil.toFriendly(join.getJoinKind().getTag()).toUpperCase()).append(' ');
    visit(join.getJoinTable());
    queryText.append(" ON ");
    visit(join.getOnExpr());
    queryText.append(' ');
  }

////////////////////////////////////////////////////////////////
// Visitor Nodes
////////////////////////////////////////////////////////////////

  /**
   * Visit a field expression.  Override to map this to an ORION column name.
   */
  public void visit(BFieldExpression node)
  {
    // The resolved column text is appended before any projection checks, so a field outside a
    // projection column only contributes its text.
    String resolved = helper.resolveField(node);
    queryText.append(resolved);
    if (inProjectionColumn(node))
    {
      // Once a '*' column has been seen, any later projection field throws.
      if (isSelectAll == true)
      {
        throw new OrionException("Orion Queries cannot contain multiple columns in the projection if '*' is specified.");
      }

      if (resolved.equals("*"))
      {
        isSelectAll = true;
      }

      //Now allow mapping to properties.
      String name = getAlias(node);
      Property p = helper.getFieldProperty(node);

      // Without an alias the field's property name names the result property; with one, the alias
      // is written in the dialect's alias syntax and used as the name.
      if (name == null)
      {
        name = p.getName();
      }
      else
      {
        queryText.append(' ').append(idioms().toAliasString(name));
      }

      // The result property copies type, default value, facets and flags from the field's
      // property, renamed as decided above.
      returnTypeProps.add(

        new DynamicOrionProperty(
          name, p.getType(), p.getDefaultValue(), p.getFacets(), p.getDefaultFlags()
        )

      );
    }
  }

  /**
   * Visit a function expression.
   */
  public void visit(BFunctionExpression node)
  {
    super.visit(node);
    if (inProjectionColumn(node))
    {
      String name = null;
      // An unaliased function column is named by its own SQL text, rendered on a copy by a nested
      // visitor that shares the helper; that visitor's parameters are not kept.
      if ((name = getAlias(node)) == null)
      {
        SelectVisitor v = new SelectVisitor(db, helper);
        v.visit((BFunctionExpression)node.newCopy());
        name = v.getQueryString();
      }

      returnTypeProps.add(BOrionSpace.createProperty(name, node.getFunctionType()));
    }
  }

  public void visit(BSimpleExpression node)
  {
    super.visit(node);
    if(inProjectionColumn(node))
    {
      String name = null;
      if ((name = getAlias(node)) == null)
      {
        // Unaliased literal columns get an empty property name.
        name = "";
      }

      returnTypeProps.add(BOrionSpace.createProperty(name, node.getSimpleValue().getType()));
    }
  }

  /**
   * Visit a BSqlCase node.
   */
   public void visit(BSqlCase node)
   {
     // Renders CASE with its optional operand, one WHEN ... THEN pair per tuple in order, and an
     // optional ELSE; the padding spaces keep the keywords apart from neighbouring text.
     queryText.append(" CASE ");
     if (node.hasCase())
     {
       visit(node.getCase());
     }
    BSqlCase.WhenTuple[] whenTuples = node.getWhenTuples();
    for (int i = 0; i < whenTuples.length; i++)
    {
      queryText.append(" WHEN ");
      visit(whenTuples[i].whenExpr);
      queryText.append(" THEN ");
      visit(whenTuples[i].thenExpr);
    }

    if (node.hasElse())
    {
      queryText.append(" ELSE ");
      visit(node.getElse());
    }
    queryText.append(" END ");
   }

   /**
    * Visit a sub query.
    */
   public void visitQuery(BSubSqlQuery query)
   {
     // The nested visitor builds its own helper for the sub-query's query.
     SelectVisitor visitor = new SelectVisitor(db);

     visitor.visit(query.getQuery());

     Array<BSimple> subParams = visitor.parameters;
     // Sub-query parameters are appended at the point where the sub-query text is inserted,
     // keeping positional parameters in text order; the nested list is then cleared.
     parameters.addAll(subParams);
     visitor.parameters.clear();

     queryText.append("(");
     queryText.append(visitor.getQueryString());
     queryText.append(")");
   }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

   /**
    * Utility to see if a join can have fields that are using objects other than the
    * one in the ON expression.
    */
   public static boolean dbSupportsFlexibleOnClause(BRdbms rdbms)
   {
     BTypeSpec spec = rdbms.getType().getTypeSpec();

     // MySQL is the only database reported as not allowing other objects' fields in an ON clause.
     if (spec.equals(MY_SQL))
     {
       return false;
     }
     return true;
   }

   /**
    * See if ORDER By can have nonconstant expressions when doing a distinct select.
    */
   public static boolean dbSupportsFlexibleOrderByForDistict(BRdbms rdbms)
   {
     BTypeSpec spec = rdbms.getType().getTypeSpec();

     // The reverse of the check above: only MySQL reports true.
     if (spec.equals(MY_SQL))
     {
       return true;
     }
     return false;
   }

   /**
    * Return true if this query can perform pagination in the sql.
    */
   public boolean dbSupportsPagination()
   {
     return dbSupportsPagination(db.getRdbms());
   }

   /**
    * Static version of dbSupportsPagination().
    */
   public static boolean dbSupportsPagination(BRdbms rdbms)
   {
     BTypeSpec spec = rdbms.getType().getTypeSpec();

     // SQL Server is supported unless its version property's tag is sqlServer2000; of the others
     // only Oracle, DB2, HSQL and MySQL report true, so visit(BQuery) never reaches the
     // IllegalStateException in applyPagination.
     if (spec.equals(SQL_SERVER))
     {
       BFrozenEnum version = (BFrozenEnum)rdbms.get("version");
       if (version.getTag().equals("sqlServer2000"))
       {
         return false;
       }
       return true;
     }
     return spec.equals(ORACLE) || spec.equals(DB2) || spec.equals(HSQL) || spec.equals(MY_SQL);
   }

   /**
    * Paginate the sql.
    */
   private StringBuffer paginate(BSqlQuery query, StringBuffer orderBy)
   {
     OrionType base = (OrionType)((BTypedExtent)query.getExtent()).listTypes()[0];
     TableDefinition baseDef = TableDefinition.get(db, base);
     // The generator is given the base table's definition; the wrapper aliases used by pagination
     // come from it.
     NameGenerator nameGen = new NameGenerator(new TableDefinition[] {baseDef});

     return new StringBuffer(applyPagination(nameGen, query.getPage(), orderBy.toString(), queryText.toString()));
   }

   private String applyPagination(NameGenerator nameGen, BPage page, String orderBy, String sql)
   {
     BTypeSpec spec = db.getRdbms().getType().getTypeSpec();

     if (spec.equals(ORACLE))
     {
       // Oracle ROWNUM is 1-based: offset 20, limit 10 gives minRow 21 and maxRow 30, so the
       // ordered inner query is cut at ROWNUM <= 30 and the outer query keeps R >= 21.
       int minRow = page.getOffset() + 1;
       int maxRow = minRow + page.getLimit() - 1;

       String a = nameGen.generateUniqueName("A");
       String r = nameGen.generateUniqueName("R");

       return "SELECT * FROM (SELECT " + a + ".*, ROWNUM " + r + " FROM (" + sql + " " + orderBy + ") " + a + " WHERE ROWNUM <= " + maxRow + ") WHERE " + r + " >= " + minRow;
     }
     else if (spec.equals(DB2))
     {
       // Same bounds as Oracle, but the ORDER BY moves into the OVER clause and the inner query is
       // unordered.
       int minRow = page.getOffset() + 1;
       int maxRow = minRow + page.getLimit() - 1;

       String a = nameGen.generateUniqueName("A");
       String b = nameGen.generateUniqueName("B");
       String r = nameGen.generateUniqueName("R");

       return "SELECT * FROM (SELECT " +  a + ".*, ROWNUMBER() OVER (" + orderBy + ") AS " + r + " FROM (" + sql + ") AS " + a + ") AS " + b + " WHERE " + r + " <= " + maxRow + " AND " + r + " >= " + minRow;
     }
     else if (spec.equals(SQL_SERVER))
     {
       // Zero-based here: offset 20, limit 10 gives minRow 20, maxRow 30 and range 10; the outer
       // WHERE R > 20 with TOP 10 returns rows 21 to 30.
       int minRow = page.getOffset();
       int maxRow = minRow + page.getLimit();
       int range = maxRow - minRow;

       // The first page only needs TOP injected after SELECT or SELECT DISTINCT, e.g. limit 5
       // turns "SELECT DISTINCT x ..." into "SELECT DISTINCT TOP 5 x ...". Text not starting with
       // "SELECT " is returned without page or ORDER BY.
       if (minRow == 0)
       {
         int indexOf = sql.indexOf("SELECT ");
         if (indexOf != 0)
         {
           return sql;
         }

         String select = "SELECT";
         int distinctIndexOf = sql.indexOf("SELECT DISTINCT");
         if (distinctIndexOf == 0)
         {
           select = "SELECT DISTINCT";
         }

         sql = select + " TOP " + range + " " + sql.substring(indexOf + select.length());

         if (orderBy == null || orderBy.length() == 0)
         {
           return sql;
         }
         else
         {
           return sql + " " + orderBy;
         }
       }
       else
       {
         String a = nameGen.generateUniqueName("A");
         String b = nameGen.generateUniqueName("B");
         String r = nameGen.generateUniqueName("R");

         //Replace the table qualifier of any qualified column in the orderBy with the alias used in the query.
         if (orderBy == null || orderBy.length() == 0)
         {
           // ROW_NUMBER needs an ordering in OVER, so a constant ordering is used when the query
           // has none.
           orderBy = "ORDER BY (SELECT 1)";   //constant ordering when no ORDER BY was given
         }
         else
         {
           // Table qualifiers are invisible outside the derived table, so each dotted token is
           // requalified with its alias: "ORDER BY t.name DESC" becomes "ORDER BY A.name DESC",
           // with A standing for the generated alias. Tokens are split on single spaces.
           String[] split = TextUtil.split(orderBy, ' ');
           for (int i = 0; i < split.length; i++)
           {
             if (split[i].indexOf(".") > -1)
             {
               split[i] = a + split[i].substring(split[i].indexOf("."));
             }
           }
           orderBy = TextUtil.join(split, ' ');
         }

         return "SELECT TOP " + range + " * FROM (SELECT *, ROW_NUMBER() OVER (" + orderBy + ") AS " + r + " FROM (" + sql + ") " + a + ") " + b + " WHERE " + r + " > " + minRow;
       }
     }
     else if (spec.equals(HSQL))
     {
        // n is the first space, just after the leading keyword; offset 0 inserts TOP and the limit
        // there, any other offset inserts LIMIT followed by offset and then limit, and ORDER BY
        // goes last.
        int n = sql.indexOf(' ');

        if (page.getOffset() == 0)
        {
          return sql.substring(0, n) + " TOP " + page.getLimit() + " " + sql.substring(n) + " " + orderBy;
        }

         return sql.substring(0, n) + " LIMIT " + page.getOffset() + " " + page.getLimit() + sql.substring(n) + " " + orderBy;
     }
     else if (spec.equals(MY_SQL))
     {
       // MySQL keeps ORDER BY before LIMIT offset, count, e.g. offset 20, limit 10 ends the text
       // with " LIMIT 20, 10"; the space is added only when there is an ORDER BY.
       if (orderBy == null || orderBy.length() == 0)
       {
         orderBy = "";
       }
       else
       {
         orderBy = " " + orderBy;
       }
       return sql + orderBy + " LIMIT " + page.getOffset() + ", " + page.getLimit();
     }
     else
     {
       throw new IllegalStateException();
     }
   }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final BTypeSpec DB2          = BTypeSpec.make("rdbDb2:Db2Database");
  /**
   * Type specs compared with the RDBMS component's type to choose dialect-specific behavior.
   */
  protected static final BTypeSpec ORACLE       = BTypeSpec.make("rdbOracle:OracleDatabase");
  protected static final BTypeSpec HSQL         = BTypeSpec.make("rdbHsqlDb:HsqlDatabase");
  protected static final BTypeSpec SQL_SERVER   = BTypeSpec.make("rdbSqlServer:SqlServerDatabase");
  protected static final BTypeSpec MY_SQL       = BTypeSpec.make("rdbMySQL:MySQLDatabase");

  protected BQuery query;
  /**
   * One property per projection column, in visit order.
   */
  protected Array<Property> returnTypeProps;
  /**
   * Set once a projection field resolves to "*".
   */
  protected boolean isSelectAll = false;
}
