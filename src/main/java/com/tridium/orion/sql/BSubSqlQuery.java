package com.tridium.orion.sql;

import javax.baja.query.BExpression;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSubSqlQuery embeds a Sql query as an expression
 * In a context where field substitution is also applied this form
 * can be used to further filter queries.
 *
 * @see BSqlQuery
 *
 */
public class BSubSqlQuery
  extends BExpression
{

////////////////////////////////////////////////////////////////
// Property - query
////////////////////////////////////////////////////////////////

  public BSqlQuery getQuery() { return (BSqlQuery)get(query); }
  public void setQuery(BSqlQuery v) { set(query,v,null); }

  /** Slot for the <i>query</i> property.
   * @see #getQuery
   * @see #setQuery
   */
  public static final Property query = newProperty(0, new BSqlQuery(), null);


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubSqlQuery.class);

////////////////////////////////////////////////////////////////
// BSubSqlQuery
////////////////////////////////////////////////////////////////

  public BSubSqlQuery() { }

  /**
   * Use a query to select the set of values to be tested against.
   *
   * @param query a SELECT query that returns a single column of type
   *              that matches the the type of the expression in which
   *              this sub query is used.
   */
  public BSubSqlQuery(BSqlQuery query) {
    // The query is expected to return a single column whose type matches the surrounding
    // expression. This is not checked here.
    setQuery(query);
  }

  public String toString(Context cx) {
    // Renders through the query's own toString. The context is not used.
    return getQuery().toString();
  }
}

////////////////////////////////////////////////////////////////
// End BSubSqlQuery
////////////////////////////////////////////////////////////////
