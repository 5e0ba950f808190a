package com.tridium.orion.sql;

import com.tridium.orion.OrionType;

import javax.baja.query.BQuery;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A SQlQuery is an expression that defines the mapping from a
 * <i>javax.baja.query.BQuery</i> to something that is compatible
 * with SQl <i>SELECT</i> statement.
 *
 */
public class BSqlQuery
  extends BQuery
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlQuery.class);

////////////////////////////////////////////////////////////////
// BSqlQuery
////////////////////////////////////////////////////////////////

  public static BSqlQuery make(OrionType type, String extentAlias) {
    // The default query projects every persistent column of the type. It selects from a BSqlExtent
    // that carries the given alias.
    return (BSqlQuery)
        new BSqlQuery()
          .select(new BExtentProjection())
          .from  (new BSqlExtent(type).alias(extentAlias));
  }

  /**
   * An empty alias means the columns are qualified by the table name.
   */
  public static BSqlQuery make(OrionType type) { return make(type, ""); }

  /**
  * Remove the joins and page, then reset the source, extent,
  * and projection of the query to its defaults.
  *
  * @return self
  */
  public BQuery reset() {
    // Joins and the page are children that only this subclass adds. They are removed here before
    // the base reset restores its own defaults.
    BSqlJoin[] joins = getJoins();
    for (int i=0; i<joins.length; ++i) {
      remove(joins[i]);
    }
    if (hasPage()) remove(getPage());
    return super.reset();
  }

  /**
  * Add a join to this Query.
  *
  * @param joinKind the kind of join
  * @param fromType the type of the table joined from
  * @param fromProp the column joined from
  * @param toType the type of the table joined to
  * @param toProp the column joined to
  * @return self
  */
  public BSqlQuery join(final BJoin joinKind,
                        final OrionType fromType, final Property fromProp,
                        final OrionType   toType, final Property   toProp)
  {
    BSqlJoin j = new BSqlJoin(fromType, fromProp, toType, toProp);
             // The four-argument BSqlJoin constructor always makes an inner join, so the requested
             // kind is applied afterwards.
             j.setJoinKind(joinKind);
    return join(j);
  }

  public BSqlQuery join(BSqlJoin join) {
    // Joins are appended as children and applied in the order they were added.
    add(null, join);
    return this;
  }

  public BSqlJoin[] getJoins() {
    return (BSqlJoin[])getChildren(BSqlJoin.class);
  }

  public BSqlQuery page(BPage page) {
    // A query holds at most one page. A new page replaces any existing one.
    if (hasPage()) remove(getPage());
    add("page", page);

    return this;
  }

  public boolean hasPage() { return getPage() != null; }
  public BPage   getPage() {
    BPage[] p = (BPage[])getChildren(BPage.class);
    return p.length == 0 ? null : p[0];
  }

}

////////////////////////////////////////////////////////////////
// End BSqlQuery
////////////////////////////////////////////////////////////////
