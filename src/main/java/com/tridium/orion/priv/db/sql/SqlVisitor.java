/*
 * Turns a query tree into SQL text in one shared buffer. Values go either into an ordered
 * parameter list behind "?" markers or into the text as literals. The generic visit(BExpression)
 * picks the visit for the node's class, and each visit recurses into its children left to right,
 * so the parameters come out in the same order as their markers. A subclass supplies
 * visit(BQuery), which must set helper before any field is visited and usually calls initialize
 * first. Callers then read getQueryString and getParameters.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BSqlExtent;

import java.io.IOException;

import javax.baja.nre.util.Array;
import javax.baja.query.BExpression;
import javax.baja.query.BExtent;
import javax.baja.query.BGrouping;
import javax.baja.query.BOrderByColumn;
import javax.baja.query.BOrdering;
import javax.baja.query.BProjection;
import javax.baja.query.BProjectionColumn;
import javax.baja.query.BQuery;
import javax.baja.query.BTypedExtent;
import javax.baja.query.expression.BBinaryExpression;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.expression.BFunctionExpression;
import javax.baja.query.expression.BSimpleExpression;
import javax.baja.query.expression.BUnaryExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BNumber;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;

/**
 * Writes a query (its tree of nodes) as SQL text for a local Orion database. The values of the
 * query go in as parameters ("?", collected in order), except where parameter substitution is on
 * (projections, joins, HAVING), where they are written into the text as literals.
 */
public abstract class SqlVisitor
{
  protected SqlVisitor(BLocalOrionDatabase db)
  {
    this.db = db;
    // Running initialize here means the buffers exist even if a subclass's visit(BQuery) never
    // calls initialize itself.
    initialize();
  }

  /** Clear what an earlier visit wrote. */
  protected void initialize()
  {
    queryText = new StringBuffer();
    parameters = new Array<>(BSimple.class);
    // The flag is reset here, so a setting made before a visit that calls initialize does not
    // carry into that visit.
    useParameterSubstitution = false;
  }

  /** Write the whole query. */
  public abstract void visit(BQuery query);

  public String getQueryString() { return queryText.toString(); }

  /**
   * The values come back in the order their "?" markers appear in the text, which is the order
   * they must be bound in.
   */
  public BSimple[] getParameters() { return parameters.trim(); }

  /** When on, values are written into the text instead of being parameters. */
  public void setUseParameterSubstitution(boolean v) { useParameterSubstitution = v; }

  /**
   * Subclasses can override this to change how aliases are written; by default one shared instance
   * double-quotes them.
   */
  protected Idioms idioms() { return IDIOMS; }

////////////////////////////////////////////////////////////////
// Nodes
////////////////////////////////////////////////////////////////

  public void visit(BProjection projection)
  {
    BProjectionColumn[] cols = projection.getProjectionColumns();
    for (int i = 0; i < cols.length; i++)
    {
      if (i > 0) queryText.append(", ");
      visit(cols[i]);
    }
    // The trailing space lets the next clause be appended straight after, for example "T.a, T.b ".
    queryText.append(' ');
  }

  public void visit(BProjectionColumn column)
  {
    visit(column.getColumnExpression());
    // For example, the alias my"col is written as "my""col".
    if (column.hasAlias()) queryText.append(' ').append(idioms().toAliasString(column.getAlias()));
  }

  /** The table of a typed extent, with its alias where it has one. */
  public void visit(BExtent extent)
  {
    // Only a typed extent names a table; any other extent stops the write here.
    if (!extent.isTypedExtent()) throw new OrionException("Cannot write an extent that is not typed: " + extent);
    BTypedExtent typed = extent.asTypedExtent();
    // Only the first listed type gives the table, and SqlHelper resolves unaliased fields against
    // the same type.
    queryText.append(db.getTableName((OrionType)typed.listTypes()[0]));
    // The alias is written only when the extent is aliased, matching the alias SqlHelper puts in
    // front of its fields.
    if (typed instanceof BSqlExtent && ((BSqlExtent)typed).isExtentAliased())
      queryText.append(' ').append(((BSqlExtent)typed).getExtentAlias());
    queryText.append(' ');
  }

  public void visit(BGrouping grouping)
  {
    BProjectionColumn[] cols = grouping.getColumns();
    for (int i = 0; i < cols.length; i++)
    {
      if (i > 0) queryText.append(", ");
      // Only the expression of each column is written, because a column alias is not valid in a
      // GROUP BY list.
      visit(cols[i].getColumnExpression());
    }
    queryText.append(' ');
  }

  public void visit(BOrdering ordering)
  {
    BOrderByColumn[] cols = ordering.getColumns();
    for (int i = 0; i < cols.length; i++)
    {
      if (i > 0) queryText.append(", ");
      // For example, a descending field becomes "T.x DESC".
      visit((BExpression)cols[i].getColumnExpression());
      queryText.append(cols[i].isAscending() ? " ASC" : " DESC");
    }
    queryText.append(' ');
  }

////////////////////////////////////////////////////////////////
// Expressions
////////////////////////////////////////////////////////////////

  public void visit(BExpression expr)
  {
    // Every expression goes through this chain, so a node that is none of these five kinds makes
    // the whole write fail.
    if (expr instanceof BFieldExpression) visit((BFieldExpression)expr);
    else if (expr instanceof BSimpleExpression) visit((BSimpleExpression)expr);
    else if (expr instanceof BFunctionExpression) visit((BFunctionExpression)expr);
    else if (expr instanceof BUnaryExpression) visit((BUnaryExpression)expr);
    else if (expr instanceof BBinaryExpression) visit((BBinaryExpression)expr);
    else throw new OrionException("Cannot write the expression " + expr.getType() + " as SQL.");
  }

  public void visit(BFieldExpression node)
  {
    // This needs helper to be set; it also records, in helper.nodeToAlias, the alias the field was
    // resolved with.
    queryText.append(helper.resolveField(node));
  }

  public void visit(BSimpleExpression node)
  {
    BSimple v = node.getSimpleValue();
    if (!useParameterSubstitution)
    {
      // The marker and its value are added together so their positions stay aligned.
      queryText.append('?');
      parameters.add(v);
    }
    else if (v instanceof BNumber)
      queryText.append(v.toString());
    else if (v instanceof BBoolean)
      queryText.append(((BBoolean)v).getBoolean() ? "TRUE" : "FALSE");
    else
    {
      try
      {
        // With substitution on, numbers and booleans are written bare. Strings and the encoded
        // form of other simples are single-quoted with inner quotes doubled, so O'Brien becomes
        // 'O''Brien'.
        String s = v instanceof BString ? ((BString)v).getString() : v.encodeToString();
        queryText.append('\'').append(s.replace("'", "''")).append('\'');
      }
      catch (IOException e)
      {
        // The encoding failure is rethrown as an OrionException, so callers see only that one
        // exception type.
        throw new OrionException(e);
      }
    }
  }

  public void visit(BFunctionExpression node)
  {
    // The function name is written as it is given, with each argument written recursively.
    queryText.append(node.getFunctionName()).append('(');
    BExpression[] args = node.getArguments();
    for (int i = 0; i < args.length; i++)
    {
      if (i > 0) queryText.append(", ");
      visit(args[i]);
    }
    queryText.append(')');
  }

  public void visit(BUnaryExpression node)
  {
    queryText.append('(');
    // A prefix operator is followed by one space, as in "(NOT T.x) ". A postfix operator comes
    // straight after the operand with no space added.
    if (!node.isPostfix()) queryText.append(node.op()).append(' ');
    visit(node.operand());
    if (node.isPostfix()) queryText.append(node.op());
    queryText.append(") ");
  }

  public void visit(BBinaryExpression node)
  {
    // Each binary node is parenthesised so the SQL keeps the tree's precedence. For example, a=1
    // AND b=2 becomes "((T.a = ?)  AND (T.b = ?) ) ".
    queryText.append('(');
    visit(node.getLeft());
    queryText.append(' ').append(node.getOp()).append(' ');
    visit(node.getRight());
    queryText.append(") ");
  }

  /** How names are written in the SQL. */
  public static class Idioms
  {
    /** A column alias, quoted so that any name may be one. */
    public String toAliasString(String name) { return '"' + name.replace("\"", "\"\"") + '"'; }
  }
  /**
   * One instance is shared by all visitors, since Idioms holds no state.
   */
  private static final Idioms IDIOMS = new Idioms();

  protected final BLocalOrionDatabase db;
  /**
   * This stays null until a subclass's visit(BQuery) sets it for that query.
   */
  protected SqlHelper helper;
  protected StringBuffer queryText;
  protected Array<BSimple> parameters;
  private boolean useParameterSubstitution;
}
